/*
 * Contract for matching a TeamCity build to a known flaky test.
 */
package org.gradle.ci.tagging

import org.gradle.ci.common.model.FlakyTest
import org.gradle.ci.teamcity.model.TeamCityBuild

interface TeamCityBuildErrorAnalyzer {
    FlakyTest findKnownFlakyTest(TeamCityBuild build)
}
