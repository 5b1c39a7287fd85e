/*
 * Gradle task that files GitHub issues for the test failures of one TeamCity build. It reads the
 * build's failures through the TeamCity client. When there are few enough failures, it loads the
 * open issues carrying both labels once. It then checks each failure against those issues with the
 * flaky-description matcher. A failure that matches is only logged; otherwise a flaky-test issue
 * is built from the test name, the first detail line and the build link, and created through the
 * GitHub client.
 */
package org.gradle.ci.tagging.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.TaskAction
import org.gradle.ci.common.model.GitHubIssue
import org.gradle.ci.github.DefaultGitHubIssuesClient
import org.gradle.ci.github.GitHubIssuesClient
import org.gradle.ci.tagging.GitHubCredentials
import org.gradle.ci.tagging.TeamCityCredentials
import org.gradle.ci.tagging.flaky.FlakyTestConverter
import org.gradle.ci.tagging.flaky.InvalidFailureErrorAnalyzer
import org.gradle.ci.teamcity.DefaultTeamCityHttpClient
import org.gradle.ci.teamcity.TeamCityHttpClient
import org.gradle.ci.teamcity.model.TestOccurrence

/**
 * Creates a GitHub issue for test failures of a failing build,
 * unless there already is an open type:flaky issue for that test.
 */
class MakeFlakyTestGitHubIssue extends DefaultTask {

    @Nested
    TeamCityCredentials teamCityCredentials

    @Nested
    GitHubCredentials githubCredentials

    @Input
    Integer buildId

    @TaskAction
    void createGitHubIssue() {
        GitHubIssuesClient client = new DefaultGitHubIssuesClient(githubCredentials)
        TeamCityHttpClient teamCityClient = new DefaultTeamCityHttpClient(teamCityCredentials)
        List currentTestFailures = teamCityClient.getTestFailures(buildId, true)
        String buildUrl = "https://builds.ci.example/viewLog.html?buildId=${buildId}"
        // Five or more failures skip issue creation entirely. For example, 4 failures are each
        // processed, while 5 only log the refusal.
        if (currentTestFailures.size() <= 4) {
            // Fetched once, before the loop, so every failure is compared against the same list;
            // only a single page of up to 100 issues is requested.
            def buildToolIssues = client.getBuildToolIssues(labels: 'invalid-build-failure,type:flaky', status: 'open', per_page: '100')
            currentTestFailures.each { TestOccurrence testOccurrence ->
                GitHubIssue duplicateIssue = buildToolIssues.find {
                    // Each candidate issue is converted to a flaky-test description and compared
                    // with the failure and this build's link; find returns the first match, or
                    // null when none match.
                    InvalidFailureErrorAnalyzer.testMatchesFlakyDescription(
                        FlakyTestConverter.fromGitHubIssue(it),
                        testOccurrence,
                        buildUrl
                    )
                }

                if (duplicateIssue) {
                    logger.quiet("Found existing GitHub issue '$duplicateIssue.title' at $duplicateIssue.url")
                } else {
                    GitHubIssue newIssue = GitHubIssue.flakyTest(testOccurrence.name, testOccurrence.details.readLines().first(), buildUrl)
                    client.createBuildToolInvalidFailureIssue(newIssue)
                }
            }
        } else {
            logger.quiet("Cowardly refusing to automatically create ${currentTestFailures.size()} issues. If you're sure this is right, please change the logic in ci-health/MakeFlakyTestGitHubIssue")
        }
    }
}
