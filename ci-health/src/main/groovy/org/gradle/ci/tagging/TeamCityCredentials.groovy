/*
 * Holds a TeamCity username and password and exposes both as Gradle @Input getters backed by
 * Credentials. The static factory builds an instance from the two project properties named by the
 * constants.
 */
package org.gradle.ci.tagging

import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.ci.common.Credentials

class TeamCityCredentials extends Credentials {
    public static final String TEAMCITY_USERNAME = 'teamCityUsername'
    public static final String TEAMCITY_PASSWORD = 'teamCityPassword'

    TeamCityCredentials(String username, String password) {
        super(username, password)
    }

    @Override
    @Input
    String getUsername() {
        super.getUsername()
    }

    @Override
    @Input
    String getPassword() {
        super.getPassword()
    }

    /**
     * Both properties must be present. If either is absent it throws instead of returning
     * credentials with a missing half.
     */
    static TeamCityCredentials forProject(Project project) {
        if (project.hasProperty(TEAMCITY_USERNAME) && project.hasProperty(TEAMCITY_PASSWORD)) {
            String username = project.property(TeamCityCredentials.TEAMCITY_USERNAME)
            String password = project.property(TeamCityCredentials.TEAMCITY_PASSWORD)
            return new TeamCityCredentials(username, password)
        }
        throw new RuntimeException("Must specify TeamCity auth!!!")
    }
}
