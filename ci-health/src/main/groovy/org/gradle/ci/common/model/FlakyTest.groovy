package org.gradle.ci.common.model

import groovy.transform.EqualsAndHashCode

/**This class models a flaky test
 *
 */
@EqualsAndHashCode
class FlakyTest {

    /**
     * The name of the flaky test.
     */
    String name

    /**
     * Failure messages that describe the failure.
     */
    List<String> messages

    /**
     * A tag that associates the flaky test with a particular build.
     */
    String tag

    /**
     * The GitHub issue that represents the flaky test.
     */
    GitHubIssue issue
}
