/*
 * Files an environment-type invalid build failure issue on GitHub for a summary, after first
 * checking open issues with those labels so the same summary is not filed twice.
 */
package org.gradle.ci.tagging.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.ci.common.model.GitHubIssue
import org.gradle.ci.github.DefaultGitHubIssuesClient
import org.gradle.ci.github.GitHubIssuesClient
import org.gradle.ci.tagging.GitHubCredentials

/**
 * Creates a GitHub issue for an environmental build failure on CI,
 * unless an open issue with the same summary already exists.
 */
class MakeEnvironmentGitHubIssue extends DefaultTask {

    @Nested
    GitHubCredentials githubCredentials

    @Input
    String summary

    /**
     * May be left unset; it is passed as is to externallyCausedFlakyTest.
     */
    @Optional
    @Input
    String cause

    @TaskAction
    void createGitHubIssue() {
        GitHubIssuesClient gitHubIssuesClient = new DefaultGitHubIssuesClient(githubCredentials)

        List existingIssues = gitHubIssuesClient.getBuildToolIssues([labels: 'invalid-build-failure,type:environment', status: 'open'])

        // An issue is a duplicate when any body line starts with MESSAGE_PREFIX and contains the
        // summary as a substring, so a short summary can match a longer one.
        GitHubIssue duplicateIssue = existingIssues.find { i -> i.body.readLines().find { it.startsWith(GitHubIssue.MESSAGE_PREFIX) && it.contains(summary) } }

        if (duplicateIssue) {
            logger.quiet("Found existing GitHub issue '${duplicateIssue.title}' at ${duplicateIssue.url}")
        } else {
            GitHubIssue issue = GitHubIssue.externallyCausedFlakyTest(summary, cause)
            gitHubIssuesClient.createBuildToolInvalidFailureIssue(issue)
        }
    }
}
