/*
 * Gradle plugin exposing TeamCity credentials and a GitHub token as extra project properties, each
 * read from the same-named project property or else defaulted.
 */
package org.gradle.ci.common.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.ci.common.Credentials

class CiHealthBasePlugin implements Plugin<Project> {
    private static final String TEAMCITY_USERNAME = "teamCityUsername"
    private static final String TEAMCITY_PASSWORD = "teamCityPassword"
    private static final String GITHUB_TOKEN_PROJECT_PROP = "githubToken"

    @Override
    void apply(Project project) {
        project.ext {
            teamCityUsername = project.hasProperty(TEAMCITY_USERNAME) ? project.getProperty(TEAMCITY_USERNAME) : "guest"
            teamCityPassword = project.hasProperty(TEAMCITY_PASSWORD) ? project.getProperty(TEAMCITY_PASSWORD) : ""
            // Must follow the two lines above, since it reads their resolved values, defaults
            // included.
            teamCityCredentials = new Credentials(project.teamCityUsername, project.teamCityPassword)
            // A missing token becomes an empty string, not null.
            githubToken = project.hasProperty(GITHUB_TOKEN_PROJECT_PROP) ? project.findProperty(GITHUB_TOKEN_PROJECT_PROP) : ""
        }
    }

}
