/*
 * Builds authenticated GitHub API clients for CI tooling, either from Gradle project properties or
 * from a raw OAuth token. forProject prefers a token property over a username and password pair,
 * and fails when neither is set. Only withOauthToken installs a connector with connect and read
 * timeouts; forProject keeps the builder's default connector.
 */
package org.gradle.ci.github

import groovy.transform.CompileStatic
import org.gradle.api.Project
import org.kohsuke.github.GitHub
import org.kohsuke.github.GitHubBuilder
import org.kohsuke.github.HttpConnector
import org.kohsuke.github.extras.ImpatientHttpConnector

@CompileStatic
class GitHubAccess {

    public static final String GITHUB_USERNAME_PROJECT_PROP = "githubUsername"
    public static final String GITHUB_PASSWORD_PROJECT_PROP = "githubPassword"
    public static final String GITHUB_TOKEN_PROJECT_PROP = "githubToken"

    private static final int CONNECT_TIMEOUT = 5000
    private static final int READ_TIMEOUT = 60000

    final GitHub gitHub

    GitHubAccess(GitHub gitHub) {
        this.gitHub = gitHub
    }

    static GitHub forProject(Project project) {
        // A token property wins even when username and password are also set.
        if (project.hasProperty(GITHUB_TOKEN_PROJECT_PROP)) {
            return new GitHubBuilder()
                .withOAuthToken(project.property(GITHUB_TOKEN_PROJECT_PROP) as String).build()
        } else if (project.hasProperty(GITHUB_USERNAME_PROJECT_PROP) && project.hasProperty(GITHUB_PASSWORD_PROJECT_PROP)) {
            String username = project.property(GITHUB_USERNAME_PROJECT_PROP)
            String password = project.property(GITHUB_PASSWORD_PROJECT_PROP)
            GitHubBuilder gitHubBuilder = new GitHubBuilder()
            return gitHubBuilder.withPassword(username, password).build()
        }
        // Reached when no token is set and either the username or the password is missing.
        throw new RuntimeException("Must specify github auth!!!")
    }

    static GitHub withOauthToken(String oauthToken) {
        return new GitHubBuilder().withConnector(newConnector())
            .withOAuthToken(oauthToken)
            .build()
    }

    private static HttpConnector newConnector() {
        // Wraps the default connector with a 5000 ms connect timeout and a 60000 ms read timeout.
        return new ImpatientHttpConnector(HttpConnector.DEFAULT, CONNECT_TIMEOUT, READ_TIMEOUT)
    }
}
