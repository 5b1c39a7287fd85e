/*
 * Produces the Authorization header value for GitHub requests: Basic auth from a username and
 * password, or a token form. forProject picks which one from Gradle project properties.
 */
package org.gradle.ci.github

import org.apache.commons.lang.StringUtils
import org.gradle.api.Project
import org.gradle.ci.common.Credentials
import org.gradle.ci.common.utils.HttpUtils

class GitHubAuthentication {
    public static final String GITHUB_USERNAME_PROJECT_PROP = 'githubUsername'
    public static final String GITHUB_PASSWORD_PROJECT_PROP = 'githubPassword'
    public static final String GITHUB_TOKEN_PROJECT_PROP = 'githubToken'

    /**
     * Null when the token constructor was given a null or empty token.
     */
    final String authenticationHeader

    GitHubAuthentication(Credentials credentials) {
        authenticationHeader = HttpUtils.createBasicAuthHeader(credentials)
    }

    GitHubAuthentication(String oauthToken) {
        // isEmpty treats null and '' alike, so a missing token gives a null header rather than the
        // text 'token null'.
        if (StringUtils.isEmpty(oauthToken)) {
            authenticationHeader = null
        } else
            authenticationHeader = "token $oauthToken"
    }

    static GitHubAuthentication forProject(Project project) {
        // A token property wins even when username and password are also set. An empty token gives
        // a null header and does not fall back to them.
        if (project.hasProperty(GITHUB_TOKEN_PROJECT_PROP)) {
            return new GitHubAuthentication(project.property(GITHUB_TOKEN_PROJECT_PROP) as String)
        } else if (project.hasProperty(GITHUB_USERNAME_PROJECT_PROP) && project.hasProperty(GITHUB_PASSWORD_PROJECT_PROP)) {
            String username = project.property(GITHUB_USERNAME_PROJECT_PROP)
            String password = project.property(GITHUB_PASSWORD_PROJECT_PROP)
            return new GitHubAuthentication(new Credentials(username, password))
        } else {
            throw new RuntimeException("Must specify github auth!!!")
        }
    }
}
