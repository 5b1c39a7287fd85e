/*
 * Gradle task that loads a TeamCity build by its ID, sets its tags to the configured list and
 * sends the build back through the same client to apply them.
 */
package org.gradle.ci.tagging.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.TaskAction
import org.gradle.ci.tagging.TeamCityCredentials
import org.gradle.ci.teamcity.DefaultTeamCityHttpClient
import org.gradle.ci.teamcity.model.TeamCityBuild

class TagTeamCityBuild extends DefaultTask {

    @Nested
    TeamCityCredentials teamCityCredentials

    @Input
    Integer buildId

    @Input
    List<String> tags

    @TaskAction
    void tag() {
        def teamCityHttpClient = new DefaultTeamCityHttpClient(teamCityCredentials)
        TeamCityBuild build = teamCityHttpClient.findBuildByBuildId(buildId)
        // Overwrites the tags field of the fetched build object before it is sent.
        build.tags = tags
        teamCityHttpClient.tagBuild(build)
    }
}
