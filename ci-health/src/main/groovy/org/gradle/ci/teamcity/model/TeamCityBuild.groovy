/*
 * Holds one CI build's data and builds web links from its id and branch; FAILURE or ERROR status
 * counts as failed. Identity rests on buildId alone, and addTag records in tagsChanged whether a
 * new tag arrived.
 */
package org.gradle.ci.teamcity.model

import groovy.transform.ToString


@ToString
class TeamCityBuild {
    public static final String STATUS_FAILURE = "FAILURE"
    public static final String STATUS_ERROR = "ERROR"

    Integer buildId
    String buildTypeId
    String agentName
    String agentUrl
    String status
    String statusText
    String url
    Boolean pinned
    Date queuedDate
    Date startDate
    Date finishDate
    Set<String> tags = []
    List<TcBuildProblem> problems = []
    List<TestOccurrence> testErrors = []
    List<String> commits = []
    Map<String, List<GitCommit>> userToCommits = [:]
    String revision
    String branch

    /**
     * Set only by addTag when the tag is new; nothing here clears it.
     */
    boolean tagsChanged = false

    String getBuildUrl() {
        return "https://builds.ci.example/viewLog.html?buildId=$buildId"
    }

    String getBranchUrl() {
        return "https://github.com/example-org/example-project/tree/$branch"
    }

    void addTag(Object tag) {
        assert tag != null
        // Tags are compared as strings, so addTag(5) after addTag("5") changes nothing.
        if (!this.tags.contains(tag.toString())) {
            this.tagsChanged = true
            this.tags.add(tag.toString())
        }
    }

    /**
     * Replaces rather than appends: both commits and userToCommits are rebuilt from this list.
     */
    void addAllGitCommits(List<GitCommit> gitCommits) {
        commits = gitCommits.collect { it.hash }
        userToCommits = gitCommits.groupBy { it.username }
    }

    boolean isFailed() {
        status == STATUS_FAILURE || status == STATUS_ERROR
    }

    @Override
    boolean equals(def o) {
        if (this.is(o)) {
            return true
        }
        if (getClass() != o.class) {
            return false
        }

        TeamCityBuild build = (TeamCityBuild) o

        if (buildId != build.buildId) {
            return false
        }

        return true
    }

    @Override
    int hashCode() {
        // A null buildId hashes to 0, consistent with equals treating two null ids as equal.
        return (buildId != null ? buildId.hashCode() : 0)
    }
}
