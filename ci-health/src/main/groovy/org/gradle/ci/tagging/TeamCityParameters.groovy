/*
 * Reports whether the process runs under TeamCity. It checks for a TEAMCITY_VERSION environment
 * variable or a non-empty teamcity.version system property.
 */
package org.gradle.ci.tagging

final class TeamCityParameters {
    public static final String TEAMCITY_VERSION_ENV_VAR = 'TEAMCITY_VERSION'
    public static final String TEAMCITY_VERSION_SYS_PROP = 'teamcity.version'

    private TeamCityParameters() {
    }

    public static boolean isTeamCityVersionAvailable() {
        System.getenv().containsKey(TEAMCITY_VERSION_ENV_VAR) || System.getProperty(TEAMCITY_VERSION_SYS_PROP)
    }
}
