/*
 * The branches whose builds are tagged, each with the TeamCity branch locator that selects it.
 */
package org.gradle.ci.teamcity

enum TeamCityProject {
    MASTER("master", "master"),
    RELEASE("release", "release")

    final String gitBranch
    final String branchLocator

    TeamCityProject(String gitBranch, String branchLocator) {
        this.gitBranch = gitBranch
        this.branchLocator = branchLocator
    }
}
