/*
 * Unchecked exception holding only a message, so callers need no throws clause.
 */
package org.gradle.ci.teamcity

class TeamCityRestApiException extends RuntimeException {
    TeamCityRestApiException(String message) {
        super(message)
    }
}
