/*
 * Matches a TeamCity build's failures against a cached list of known flaky tests. The list is
 * fetched from the provider on first use. Each entry is then tried in order against the build's
 * failed tests, by name and message, and against its problems, by message only. The first entry
 * that matches either is returned, else null.
 */
package org.gradle.ci.tagging.flaky

import org.gradle.ci.common.model.FlakyTest
import org.gradle.ci.tagging.TeamCityBuildErrorAnalyzer
import org.gradle.ci.teamcity.model.TeamCityBuild
import org.gradle.ci.teamcity.model.TestOccurrence

class InvalidFailureErrorAnalyzer implements TeamCityBuildErrorAnalyzer {
    private final KnownFlakyTestProvider knownFlakyTestProvider
    List<FlakyTest> knownFlakyTests

    InvalidFailureErrorAnalyzer(KnownFlakyTestProvider knownFlakyTestProvider) {
        this.knownFlakyTestProvider = knownFlakyTestProvider
    }

    /**
     * An empty list is false in Groovy, so an empty result is fetched again on every call.
     */
    synchronized List<FlakyTest> getKnownFlakyTests() {
        if (!knownFlakyTests) {
            knownFlakyTests = knownFlakyTestProvider.knownInvalidFailures
        }
        return knownFlakyTests
    }

    @Override
    FlakyTest findKnownFlakyTest(TeamCityBuild teamCityBuild) {
        for (FlakyTest test : getKnownFlakyTests()) {

            boolean matchesKnownInvalidFailure = teamCityBuild.testErrors.any { TestOccurrence currentFailingTest ->
                testMatchesFlakyDescription(test, currentFailingTest, teamCityBuild.url)
            }
            boolean matchesKnownEnvironmentProblems = teamCityBuild.problems.any { containsAtLeastOneMessage(it.details, test) }

            if (matchesKnownInvalidFailure || matchesKnownEnvironmentProblems) {
                return test
            }
        }
        return null
    }

    // With a name, the failing test's name must contain it; its details, if any, must then contain one of the messages
    static boolean testMatchesFlakyDescription(FlakyTest knownFlakyTest, TestOccurrence currentFailingTest, String buildUrl) {
        if (knownFlakyTest.name) {
            // Substring match: a known name "FooTest" matches a failing test
            // "org.example.FooTest.run".
            if (!currentFailingTest.name.contains(knownFlakyTest.name)) {
                return false
            }
            // Without details, the name match alone is enough.
            if (currentFailingTest.details) {
                return containsAtLeastOneMessage(currentFailingTest.details, knownFlakyTest)
            }
            return true
        } else {
            return containsAtLeastOneMessage(currentFailingTest.details, knownFlakyTest)
        }
    }

    private static boolean containsAtLeastOneMessage(String details, FlakyTest knownFlakyTest) {
        for (String message : knownFlakyTest.messages) {
            // Null details match nothing, and an entry with no messages never matches.
            if (details?.contains(message)) {
                return true
            }
        }
        return false
    }
}
