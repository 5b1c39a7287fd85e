/*
 * Registers CI tasks on a Gradle project that tag TeamCity builds and open GitHub issues. Apply
 * reads TeamCity credentials, GitHub credentials and a build id from project properties once. It
 * hands these same objects to three fixed tasks and to a task rule that creates tag tasks on
 * demand. The tagBuild task runs only when a TeamCity version is available.
 */
package org.gradle.ci.tagging.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.ci.common.Credentials
import org.gradle.ci.tagging.GitHubCredentials
import org.gradle.ci.tagging.TeamCityCredentials
import org.gradle.ci.tagging.TeamCityParameters
import org.gradle.ci.tagging.tasks.MakeEnvironmentGitHubIssue
import org.gradle.ci.tagging.tasks.MakeFlakyTestGitHubIssue
import org.gradle.ci.tagging.tasks.TagTeamCityBuild
import org.gradle.ci.tagging.tasks.TagTeamCityBuildFromKnownInvalidFailures

class TagSingleBuildPlugin implements Plugin<Project> {
    public static final String GITHUB_USERNAME_PROJECT_PROP = "githubUsername"
    public static final String GITHUB_TOKEN_PROJECT_PROP = "githubToken"

    public static final String TEAMCITY_USERNAME_PROJECT_PROP = "teamCityUsername"
    public static final String TEAMCITY_PASSWORD_PROJECT_PROP = "teamCityPassword"

    public static final String TEAMCITY_BUILD_ID_PROJECT_PROP = "teamCityBuildId"

    public static final String TAG_BUILD_TASK_NAME = "tagBuild"
    public static final String TAG_BUILD_RULE_NAME = "tagBuildAs"

    public static final String CREATE_FLAKY_TEST_ISSUE_TASK_NAME = "createFlakyTestIssue"

    public static final String CREATE_ENVIRONMENT_ISSUE_TASK_NAME = "createEnvironmentIssue"

    public static final String BUILD_ID_PROJECT_PROP = "buildId"

    @Override
    void apply(Project project) {
        Credentials tcCredentials = resolveTeamCityCredentials(project)
        Credentials ghCredentials = resolveGitHubCredentials(project)
        // Read once when the plugin is applied. The value is null when neither build id property
        // is set.
        Integer teamCityBuildId = resolveTeamCityBuildId(project)

        project.tasks.create(TAG_BUILD_TASK_NAME, TagTeamCityBuildFromKnownInvalidFailures) {
            onlyIf { TeamCityParameters.isTeamCityVersionAvailable() }

            // The token is read straight from the property rather than taken from ghCredentials,
            // so it is null when the property is absent.
            githubOAuthToken = project.findProperty(GITHUB_TOKEN_PROJECT_PROP)
            teamCityCredentials = tcCredentials
            buildId = teamCityBuildId
        }

        project.tasks.create(CREATE_FLAKY_TEST_ISSUE_TASK_NAME, MakeFlakyTestGitHubIssue) {
            githubCredentials = ghCredentials
            teamCityCredentials = tcCredentials
            buildId = teamCityBuildId
        }

        project.tasks.create(CREATE_ENVIRONMENT_ISSUE_TASK_NAME, MakeEnvironmentGitHubIssue) {
            githubCredentials = ghCredentials
            // Summary and cause come straight from project properties and are null when they are
            // not passed.
            summary = project.findProperty("summary")
            cause = project.findProperty("cause")
        }

        // Tasks named tagBuildAs<Tag> tag the build with the lower-cased <Tag>
        project.tasks.addRule("Pattern: ${TAG_BUILD_RULE_NAME}<ID>") { String taskName ->
            if (taskName.startsWith(TAG_BUILD_RULE_NAME)) {
                // The rule fires for any requested task name with the prefix, so tasks are only
                // created when someone asks for them by name.
                project.tasks.create(taskName, TagTeamCityBuild) {
                    teamCityCredentials = tcCredentials
                    buildId = teamCityBuildId
                    // Groovy's String minus removes the first occurrence of the prefix, so
                    // tagBuildAsFlaky becomes Flaky and then the single tag flaky.
                    tags = [(taskName - TAG_BUILD_RULE_NAME).toLowerCase()]
                }
            }
        }
    }

    /**
     * Missing properties give a null username or password, and nothing here checks for that.
     */
    private Credentials resolveTeamCityCredentials(Project project) {
        String teamCityUsername = project.findProperty(TEAMCITY_USERNAME_PROJECT_PROP)
        String teamCityPassword = project.findProperty(TEAMCITY_PASSWORD_PROJECT_PROP)

        return new TeamCityCredentials(teamCityUsername, teamCityPassword)
    }

    private Credentials resolveGitHubCredentials(Project project) {
        String githubUsername = project.findProperty(GITHUB_USERNAME_PROJECT_PROP)
        String githubToken = project.findProperty(GITHUB_TOKEN_PROJECT_PROP)

        return new GitHubCredentials(githubUsername, githubToken)
    }

    private Integer resolveTeamCityBuildId(Project project) {
        // If teamCityBuildId is present it wins over buildId, even when its value is null. A
        // non-numeric value makes toInteger throw.
        if (project.hasProperty(TEAMCITY_BUILD_ID_PROJECT_PROP)) {
            project.findProperty(TEAMCITY_BUILD_ID_PROJECT_PROP)?.toInteger()
        } else {
            project.findProperty(BUILD_ID_PROJECT_PROP)?.toInteger()
        }
    }
}
