/*
 * Turns a GitHub issue into a FlakyTest by reading its body line by line and picking out lines
 * that start with fixed prefixes.
 */
package org.gradle.ci.tagging.flaky

import org.gradle.ci.common.model.FlakyTest
import org.gradle.ci.common.model.GitHubIssue
import org.gradle.ci.tagging.BuildTagCategory

class FlakyTestConverter {

    static FlakyTest fromGitHubIssue(GitHubIssue issue) {
        List lines = issue.body.readLines()
        // Only the first TEST_NAME line counts, so "TEST_NAME: Foo.bar " gives the name "Foo.bar".
        // With no such line the name is an empty string.
        String testName = lines.find {
            it.startsWith("TEST_NAME: ")
        } ?: ""
        List messages = lines.findAll {
            it.startsWith("MESSAGE: ")
        }.collect { it - "MESSAGE: " } ?: []

        return new FlakyTest(
            name: (testName - "TEST_NAME: ").trim(),
            messages: messages,
            tag: issue.labels?.contains('type:environment') ? BuildTagCategory.ENVIRONMENT : BuildTagCategory.FLAKY,
            issue: issue)
    }

}
