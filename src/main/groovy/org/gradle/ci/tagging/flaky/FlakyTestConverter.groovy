/*
 * Turns a GitHub issue into a FlakyTest by reading its body line by line and picking out lines
 * that start with fixed prefixes.
 */
package org.gradle.ci.tagging.flaky

import org.gradle.ci.common.model.FlakyTest
import org.kohsuke.github.GHIssue

class FlakyTestConverter {

    static FlakyTest fromGitHubIssue(GHIssue issue) {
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
            issue: issue)
    }

}
