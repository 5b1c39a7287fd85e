/*
 * Gradle task that tags one TeamCity build based on known invalid failures recorded as GitHub
 * issues. A single GitHub client, built from the OAuth token, feeds a known-issues provider, which
 * in turn feeds the error analyzer. The tagger receives the TeamCity credentials, that analyzer
 * and the same GitHub client. It first assembles the build from its ID and then tags it.
 */
package org.gradle.ci.tagging.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.TaskAction
import org.gradle.ci.github.DefaultGitHubIssuesClient
import org.gradle.ci.github.GitHubIssuesClient
import org.gradle.ci.tagging.TeamCityBuildErrorAnalyzer
import org.gradle.ci.tagging.TeamCityCredentials
import org.gradle.ci.tagging.TeamCityFailedBuildTagger
import org.gradle.ci.tagging.flaky.GitHubKnownIssuesProvider
import org.gradle.ci.tagging.flaky.InvalidFailureErrorAnalyzer
import org.gradle.ci.tagging.flaky.KnownFlakyTestProvider
import org.gradle.ci.teamcity.model.TeamCityBuild

class TagTeamCityBuildFromKnownInvalidFailures extends DefaultTask {

    private static final Logger LOGGER = Logging.getLogger(TagTeamCityBuildFromKnownInvalidFailures)

    @Nested
    TeamCityCredentials teamCityCredentials

    @Input
    String githubOAuthToken

    @Input
    Integer buildId

    @TaskAction
    void tag() {
        try {
            GitHubIssuesClient gitHubIssuesClient = new DefaultGitHubIssuesClient(githubOAuthToken)

            KnownFlakyTestProvider issuesProvider = new GitHubKnownIssuesProvider(gitHubIssuesClient)
            TeamCityBuildErrorAnalyzer teamCityBuildErrorAnalyzer = new InvalidFailureErrorAnalyzer(issuesProvider)

            TeamCityFailedBuildTagger buildTagger = new TeamCityFailedBuildTagger(teamCityCredentials, teamCityBuildErrorAnalyzer, gitHubIssuesClient)
            // The assembled build is the input to tag, so this call must come first.
            TeamCityBuild build = buildTagger.assembleTeamCityBuild(buildId)
            buildTagger.tag(build)
        } catch (Exception e) {
            // The exception is logged with its stack trace and swallowed, so a failure here does
            // not fail the task.
            LOGGER.error("Failed to tag build with ID '$buildId'", e)
        }
    }

}
