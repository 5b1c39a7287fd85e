/*
 * Declares the operations a TeamCity client offers: finding builds by build type, date window,
 * project, id or predecessor, reading a build's problems, test failures and investigations, and
 * marking a build by tagging or pinning it.
 */
package org.gradle.ci.teamcity

import org.gradle.ci.teamcity.model.GitCommit
import org.gradle.ci.teamcity.model.GradleCoreBuild
import org.gradle.ci.teamcity.model.TcBuildInvestigation
import org.gradle.ci.teamcity.model.TcBuildProblem
import org.gradle.ci.teamcity.model.TeamCityBuild
import org.gradle.ci.teamcity.model.TestOccurrence

interface TeamCityHttpClient {
    List<GradleCoreBuild> getBuildsBetween(String buildType, String branch, Date from, Date to)

    int countBuilds(Date from, Date to, BuildStatus status, String project, String tag)

    GradleCoreBuild getLastSuccessfulBuildInChain(GradleCoreBuild build)

    TeamCityBuild findBuildByBuildId(Integer buildId)

    /**
     * These three lookups share one parameter shape, and their limit is a boxed Integer that can
     * be null.
     */
    List<TeamCityBuild> getAllBuildsBetween(TeamCityProject project, Date startDate, Date endDate, Integer limit)
    List<TeamCityBuild> getSuccessfulBuildsBetween(TeamCityProject project, Date startDate, Date endDate, Integer limit)
    List<TeamCityBuild> getFailedBuildsBetween(TeamCityProject project, Date startDate, Date endDate, Integer limit)
    TeamCityBuild getPreviousBuild(String buildTypeId, String branch, Integer buildId)
    List<TcBuildProblem> getBuildDetails(Integer buildId)
    List<GitCommit> getGitCommits(Integer buildId)
    List<TestOccurrence> getTestFailures(Integer buildId, boolean withDetails)
    List<TcBuildInvestigation> getInvestigations(String branch, String buildTypeId)
    /**
     * No tag value is passed, so the tag applied depends on the implementation, whereas pinBuild
     * takes its comment from the caller.
     */
    void tagBuild(TeamCityBuild build)
    void pinBuild(TeamCityBuild build, String comment)
    List<String> getBuildSteps(TeamCityBuild build)
}
