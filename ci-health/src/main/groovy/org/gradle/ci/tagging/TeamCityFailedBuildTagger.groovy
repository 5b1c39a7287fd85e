/*
 * Decides which TeamCity tags a build gets and pushes them back through the TeamCity HTTP client.
 * assembleTeamCityBuild fetches a build and, only when it failed, its test failures and problems;
 * tag then passes that build to the error analyzer. A passing Stage build is tagged with its
 * branch. Any other failed build is marked with a known flaky test, as needing investigation, or
 * as valid. It is valid when the previous build of the same type and branch also failed without a
 * flaky tag. A known flaky failure on a master or release branch also gets a comment on its GitHub
 * issue.
 */
package org.gradle.ci.tagging

import groovy.transform.PackageScope
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.ci.common.Credentials
import org.gradle.ci.common.model.FlakyTest
import org.gradle.ci.common.utils.DateUtils
import org.gradle.ci.github.GitHubIssuesClient
import org.gradle.ci.teamcity.DefaultTeamCityHttpClient
import org.gradle.ci.teamcity.TeamCityHttpClient
import org.gradle.ci.teamcity.model.TeamCityBuild

class TeamCityFailedBuildTagger {

    private static final Logger LOGGER = Logging.getLogger(TeamCityFailedBuildTagger.class)

    /**
     * Not final, so setTeamCityHttpClient can replace the DefaultTeamCityHttpClient created in the
     * constructor.
     */
    private TeamCityHttpClient teamCityHttpClient
    private final TeamCityBuildErrorAnalyzer buildErrorAnalyzer
    private final GitHubIssuesClient gitHubIssuesClient

    TeamCityFailedBuildTagger(Credentials teamCityCredentials, TeamCityBuildErrorAnalyzer buildErrorAnalyzer, GitHubIssuesClient gitHubIssuesClient) {
        this.teamCityHttpClient = new DefaultTeamCityHttpClient(teamCityCredentials)
        this.buildErrorAnalyzer = buildErrorAnalyzer
        this.gitHubIssuesClient = gitHubIssuesClient
    }

    @PackageScope
    void setTeamCityHttpClient(TeamCityHttpClient teamCityHttpClient) {
        this.teamCityHttpClient = teamCityHttpClient
    }

    void tag(TeamCityBuild build) {
        // Stage builds skip the flaky and investigation logic entirely: only a passing one is
        // tagged, with its branch name.
        if (isStagePassesBuild(build)) {
            if (!build.failed) {
                LOGGER.quiet("Tagging successful stage build with '${build.branch}'")
                build.addTag(build.branch)
                teamCityHttpClient.tagBuild(build)
            } else {
                LOGGER.quiet("Not tagging failed stage build")
            }
            return
        }

        if (!build.failed) {
            LOGGER.quiet("Successful build - no tag required")
            return
        }

        // A flaky or environment tag means the build was already classified. It is left untouched
        // and no issue comment is posted.
        if (build.tags.contains(BuildTagCategory.FLAKY) || build.tags.contains(BuildTagCategory.ENVIRONMENT)) {
            LOGGER.quiet("${build.buildId} already tagged with ${build.tags}")
            return
        }

        FlakyTest knownFlakyTest = buildErrorAnalyzer.findKnownFlakyTest(build)

        // A matched flaky test replaces any requires-investigation tag with the test's tag plus an
        // issue tag, e.g. issue-123 for issue number 123.
        if (knownFlakyTest) {
            build.addTag(knownFlakyTest.tag)
            build.addTag("issue-${knownFlakyTest.issue.number}")
            build.tags.remove(BuildTagCategory.REQUIRES_INVESTIGATION)
        } else {
            TeamCityBuild previousBuild = teamCityHttpClient.getPreviousBuild(build.buildTypeId, build.branch, build.buildId)
            // a failure following a failed, non-flaky previous build is treated as valid for both builds
            if (previousBuild == null || !previousBuild.failed || previousBuild.tags.contains(BuildTagCategory.FLAKY)) {
                build.addTag(BuildTagCategory.REQUIRES_INVESTIGATION)
            } else {
                build.addTag(BuildTagCategory.VALID)
                build.tags.remove(BuildTagCategory.REQUIRES_INVESTIGATION)

                // The previous build is rewritten and sent only once. If it already carries VALID,
                // no extra request is made.
                if (!previousBuild.tags.contains(BuildTagCategory.VALID)) {
                    previousBuild.addTag(BuildTagCategory.VALID)
                    previousBuild.tags.remove(BuildTagCategory.REQUIRES_INVESTIGATION)
                    previousBuild.addTag(BuildTagCategory.AUTO)

                    teamCityHttpClient.tagBuild(previousBuild)
                }
            }
        }

        build.addTag(BuildTagCategory.AUTO)
        // The build is pushed to TeamCity only when tagsChanged reports that the additions or
        // removals above altered it.
        if (build.tagsChanged) {
            teamCityHttpClient.tagBuild(build)
        }

        // Comments go on the flaky test's issue only for branches whose names contain master or
        // release. Each comment records the build's start time and URL.
        if (knownFlakyTest && shouldComment(build)) {
            gitHubIssuesClient.addComment(knownFlakyTest.issue, "${DateUtils.formatReadableISO8601(build.startDate)} - ${build.url}")
        }
    }

    private isStagePassesBuild(TeamCityBuild build) {
        // Any build type id containing the substring Stage counts, wherever it appears.
        build.buildTypeId.contains("Stage")
    }

    def shouldComment(TeamCityBuild teamCityBuild) {
        teamCityBuild.branch.contains('master') || teamCityBuild.branch.contains('release')
    }

    TeamCityBuild assembleTeamCityBuild(Integer buildId) {
        TeamCityBuild build = teamCityHttpClient.findBuildByBuildId(buildId)
        // Failed builds get their test failures and problems filled in. Passing builds come back
        // with those fields as findBuildByBuildId left them.
        if (build.failed) {
            build.testErrors = teamCityHttpClient.getTestFailures(buildId, true)
            build.problems = teamCityHttpClient.getBuildDetails(buildId)
        }
        build
    }

}
