/*
 * Declares the issue operations: listing, fetching and creating issues in a given org and repo,
 * build-tool variants that take no org or repo, and commenting on an issue.
 */
package org.gradle.ci.github

import org.gradle.ci.common.model.GitHubIssue

interface GitHubIssuesClient {
    List<GitHubIssue> getForRepo(String org, String repo, Map<String, String> filters)
    List<GitHubIssue> getBuildToolIssues(Map<String, String> filters)
    GitHubIssue getBuildToolIssue(String number)
    List<GitHubIssue> getBuildToolInvalidFailureIssues()
    GitHubIssue create(String org, String repo, GitHubIssue issue)
    GitHubIssue createBuildToolInvalidFailureIssue(GitHubIssue issue)
    boolean addComment(GitHubIssue issue, String comment)
}
