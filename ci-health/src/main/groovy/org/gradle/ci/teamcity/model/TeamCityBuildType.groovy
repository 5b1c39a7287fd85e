/*
 * Models a build configuration and classifies it into a BuildStage once, at construction, from its
 * id or its project and name. Equality and hashing use only buildTypeId, and sorting groups types
 * by stage and then by id.
 */
package org.gradle.ci.teamcity.model

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode(includes = "buildTypeId")
class TeamCityBuildType implements Comparable<TeamCityBuildType> {
    final String buildTypeId
    final String name
    final String projectName
    final BuildStage buildStage

    TeamCityBuildType(String buildTypeId, String name, String projectName) {
        this.buildTypeId = buildTypeId
        this.name = name
        this.projectName = projectName
        // The stage is computed once here and stored in a final field, so later sorting never
        // reclassifies.
        this.buildStage = buildStageFor(buildTypeId, projectName, name)
    }

    private BuildStage buildStageFor(String buildTypeId, String projectName, String name) {
        // An exact match on a stage's id wins over all name-based rules below.
        BuildStage stageBuild = BuildStage.values().find { it.id == buildTypeId }
        if (stageBuild != null) {
            return stageBuild
        }
        String qualifiedName = "${projectName} :: ${name}".toLowerCase(Locale.ROOT)
        // This check must come before the "quick feedback" and "ready for merge" checks, because
        // the phrase contains both. Otherwise such a build would land in QUICK_FEEDBACK.
        if (qualifiedName.contains("test coverage deferred from quick feedback and ready for merge")) {
            return BuildStage.READY_FOR_NIGHTLY
        }
        // The "Linux" test is case-sensitive on the raw projectName, unlike the lowercased
        // qualified name.
        if (qualifiedName.contains("quick feedback") && projectName.contains("Linux")) {
            return BuildStage.QUICK_FEEDBACK_LINUX_ONLY
        }
        if (qualifiedName.contains("quick feedback")) {
            return BuildStage.QUICK_FEEDBACK
        }
        if (qualifiedName.contains("ready for merge")) {
            return BuildStage.READY_FOR_MERGE
        }
        if (qualifiedName.contains("ready for nightly")) {
            return BuildStage.READY_FOR_NIGHTLY
        }
        if (qualifiedName.contains("ready for release")) {
            return BuildStage.READY_FOR_RELEASE
        }
        return BuildStage.UNKNOWN
    }

    @Override
    int compareTo(TeamCityBuildType another) {
        // Enum values compare by declaration order, so within one stage the id string breaks ties.
        if (buildStage == another.buildStage) {
            return buildTypeId <=> another.buildTypeId
        }
        return buildStage <=> another.buildStage
    }
}
