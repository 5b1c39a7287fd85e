/*
 * Models a GitHub issue as a plain bean and adds two static factories that build new issues for
 * flaky tests. The prefix constants start labelled lines in an issue body. flakyTest writes three
 * such lines and externallyCausedFlakyTest writes only the message line. Both factories set title,
 * body and labels and leave number, state and url null, since those fields are read only.
 */
package org.gradle.ci.common.model

import groovy.transform.TupleConstructor

/**
 * Represents a GitHub issue.  Review <a href="https://developer.github.com/v3/issues/">API</a> for more details.
 **/
@TupleConstructor
class GitHubIssue {

    /**
     * Each prefix is followed directly by its value on the same body line.
     */
    public static final String TEST_NAME_PREFIX = 'TEST_NAME: '
    public static final String MESSAGE_PREFIX = 'MESSAGE: '
    public static final String URL_PREFIX = 'URL: '

    /**
     * The number of the issue. (Read only - do not send in request body.)
     */
    String number

    /**
     * The title of the issue. (Required)
     */
    String title

    /**
     * The contents of the issue. (Optional)
     */
    String body

    /**
     * Indicates whether the issue is open or closed. (Read only - do not send in request body.)
     */
    String state

    /**
     * Labels belonging to the issue. (Optional)
     */
    List<String> labels

    /**
     * URL pointing to the issue in GitHub. (Read only - do not send in request body.)
     */
    String url

    /**
     * Constructs an issue that represents a flaky test.
     * @param testName The test name.
     * @param message The message associated with the test.
     * @param testUrl The URL to the test in a job.
     * @return A GitHub issue for the flaky test.
     */
    static GitHubIssue flakyTest(String testName, String message, String testUrl) {
        // For example, testName "A.b", message "boom" and testUrl "u" give the lines "TEST_NAME:
        // A.b", "MESSAGE: boom" and "URL: u". A null value is interpolated as the text "null".
        String formattedBody = "${TEST_NAME_PREFIX}${testName}\n${MESSAGE_PREFIX}${message}\n${URL_PREFIX}${testUrl}"

        // This uses Groovy's named-argument map construction rather than the tuple constructor.
        return new GitHubIssue(
            title: "Flaky Test: ${testName}",
            body: formattedBody,
            labels: ['invalid-build-failure', 'type:flaky']
        )
    }

    /**
     * Constructs an issue that represents an externally-caused flaky test.
     * @param message The message that best represents the test failure.
     * @param cause The cause why the test failure is considered flaky.
     * @return A GitHub issue for the externally cause flaky test.
     */
    static GitHubIssue externallyCausedFlakyTest(String message, String cause) {
        List newLabels = ['invalid-build-failure', 'type:environment']
        // By Groovy truth, a null or empty cause adds no third label, while "network" would add
        // "cause:network".
        if(cause ) {
            newLabels << "cause:${cause}"
        }

        // A null message yields the title "Flaky Test Cause: null" through string concatenation.
        return new GitHubIssue(
            title: 'Flaky Test Cause: ' + message,
            body: MESSAGE_PREFIX + message,
            labels: newLabels
        )
    }
}
