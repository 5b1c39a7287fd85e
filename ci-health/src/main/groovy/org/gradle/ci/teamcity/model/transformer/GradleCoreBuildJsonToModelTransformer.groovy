/*
 * Builds a GradleCoreBuild from a build's JSON returned by the TeamCity API, reading its build
 * type, status, dates, agent, branch, revisions and snapshot dependencies. The queued, start and
 * finish dates go through DateUtils.parseRFC822. Two static helpers derive the upstream build id
 * and the stage number.
 */
package org.gradle.ci.teamcity.model.transformer

import org.gradle.ci.common.utils.DateUtils
import org.gradle.ci.teamcity.model.GradleCoreBuild

class GradleCoreBuildJsonToModelTransformer implements JsonToModelTransformer<GradleCoreBuild> {
    private static final String SNAPSHOT_DEPENDENCIES_JSON_ELEMENT = "snapshot-dependencies"

    @Override
    public GradleCoreBuild transform(def json) {
        // The spread operator collects every revision's version, and the first becomes the commit
        // id, or null when there are none.
        def revisions = json.revisions.revision*.version
        String commitId = revisions.empty ? null : revisions.first()
        // Arguments are positional, so their order must match the GradleCoreBuild constructor; the
        // last one lists every snapshot dependency's id.
        new GradleCoreBuild(
            json.id,
            parseUpstreamBuildId(json[SNAPSHOT_DEPENDENCIES_JSON_ELEMENT].build),
            json.buildType.name,
            parseStage(json.buildType.name, json.buildType.projectName),
            json.status,
            json.statusText,
            json.failedToStart,
            DateUtils.parseRFC822(json.queuedDate),
            DateUtils.parseRFC822(json.startDate),
            DateUtils.parseRFC822(json.finishDate),
            commitId,
            json.agent?.name,
            json.branchName,
            [],
            json[SNAPSHOT_DEPENDENCIES_JSON_ELEMENT].build.collect { it.id }
        )
    }

    // Prefers the upstream build of a stage, falling back to the first dependency; -1 when there is none
    private static int parseUpstreamBuildId(List builds) {
        if(builds == null || builds.size() < 1) {
            return -1
        }
        // Example: buildTypeIds ["X_Compile", "Gradle_Stage_QuickFeedback"] give the second
        // build's id; with no "_Stage_" match, the first build's id.
        builds.find { it.buildTypeId?.contains("_Stage_")}?.id ?: builds[0].id
    }

    // Maps the build type name to its pipeline stage number; unknown names count as stage 1
    private static int parseStage(String buildTypeName, String buildTypeProjectName) {
        // The checks run in order and the first matching substring wins, e.g. "Quick Feedback -
        // Linux" gives 2.
        if(buildTypeName.contains('Sanity Check')) {
            return 0
        } else if(buildTypeName.contains('Quick Feedback')) {
            return 2
        } else if(buildTypeName.contains('Ready for Merge')) {
            return 3
        } else if(buildTypeName.contains('Ready for Nightly')) {
            return 4
        } else if(buildTypeName.contains('Ready for Release')) {
            return 5
        } else {
            return 1
        }
    }
}
