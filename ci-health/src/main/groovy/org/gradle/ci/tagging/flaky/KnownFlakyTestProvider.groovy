/*
 * Supplies the known flaky test entries that the analyzer loads once and matches against failing
 * builds.
 */
package org.gradle.ci.tagging.flaky

import org.gradle.ci.common.model.FlakyTest

/**
 * The analyzer calls this again whenever it last returned an empty list.
 */
interface KnownFlakyTestProvider {
    /**
     * Returns the list of tests which are known to fail at times for reasons unrelated to the tested changes.
     * <br/>
     * Each entry is identified by one or both of {@link FlakyTest#name} and {@link FlakyTest#messages}.
     * The {@link FlakyTest#messages} field contains substrings which may match the failure details.
     *
     * @return A list of {@link FlakyTest}
     */
    List<FlakyTest> getKnownInvalidFailures()
}
