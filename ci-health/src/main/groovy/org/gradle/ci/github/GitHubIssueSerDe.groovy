/*
 * Maps GitHub issue JSON to GitHubIssue and back. Writing sends only title, body and labels.
 */
package org.gradle.ci.github

import groovy.json.JsonOutput
import org.gradle.ci.common.model.GitHubIssue

class GitHubIssueSerDe {

    /**
     * Labels arrive as objects, and the spread keeps only their names, e.g. [{name:'bug'}] becomes
     * ['bug'].
     */
    public static GitHubIssue deserializeJson(def json) {
        return new GitHubIssue(
                number: json.number,
                title: json.title,
                body: json.body,
                state: json.state,
                labels: json.labels*.name,
                url: json.url
        )
    }

    public static String serializeJsonString(GitHubIssue issue) {
        return JsonOutput.toJson([title: issue.title, body: issue.body, labels: issue.labels])
    }
}
