/*
 * Registers, for each TeamCityProject constant, a task that tags that project's builds from the
 * past week using known invalid failures, with TeamCity and GitHub credentials read from the
 * Gradle project.
 */
package org.gradle.ci.tagging.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.ci.github.GitHubAuthentication
import org.gradle.ci.tagging.TeamCityCredentials
import org.gradle.ci.tagging.tasks.TagTeamCityBuildsFromKnownInvalidFailures
import org.gradle.ci.teamcity.TeamCityProject

class TagAllBuildsPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        TeamCityProject.values().each { tcProject ->
            String gitBranch = tcProject.gitBranch
            // The branch name is capitalized into the task name, so a branch called release yields
            // tagBuildsForReleaseBranch.
            return project.tasks.create("tagBuildsFor${gitBranch.capitalize()}Branch", TagTeamCityBuildsFromKnownInvalidFailures) {
                teamCityCredentials = TeamCityCredentials.forProject(project)
                githubAuthentication = GitHubAuthentication.forProject(project)
                teamCityProject = tcProject
                // covers the last seven days
                from = new Date() - 7
                // Both dates are fixed when the plugin is applied, not when the task runs.
                to = new Date()
            }
        }
    }
}
