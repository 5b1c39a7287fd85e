/*
 * Contract supplying a list of TeamCity build error analyzers.
 */
package org.gradle.ci.tagging

interface TeamCityBuildErrorAnalyzerProvider {
    List<TeamCityBuildErrorAnalyzer> getBuildErrorAnalyzers()
}
