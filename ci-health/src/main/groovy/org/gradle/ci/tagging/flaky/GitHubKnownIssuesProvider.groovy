/*
 * Supplies known invalid failures by fetching the client's issues and converting each one into a
 * FlakyTest through FlakyTestConverter.
 */
package org.gradle.ci.tagging.flaky

import org.gradle.ci.common.model.FlakyTest
import org.gradle.ci.github.GitHubIssuesClient

class GitHubKnownIssuesProvider implements KnownFlakyTestProvider {

    GitHubIssuesClient gitHubIssuesClient

    GitHubKnownIssuesProvider(GitHubIssuesClient gitHubIssuesClient) {
        this.gitHubIssuesClient = gitHubIssuesClient
    }

    @Override
    List<FlakyTest> getKnownInvalidFailures() {
        // This class keeps no cache, so each call asks the client again and builds a new list.
        return gitHubIssuesClient.buildToolInvalidFailureIssues.collect {
            FlakyTestConverter.fromGitHubIssue(it)
        }
    }
}
