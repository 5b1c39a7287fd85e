/*
 * Wraps a GitHub username and password, marking both getters with Gradle's @Input annotation while
 * the values stay in the Credentials superclass.
 */
package org.gradle.ci.tagging

import org.gradle.api.tasks.Input
import org.gradle.ci.common.Credentials

class GitHubCredentials extends Credentials {
    GitHubCredentials(String username, String password) {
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
}
