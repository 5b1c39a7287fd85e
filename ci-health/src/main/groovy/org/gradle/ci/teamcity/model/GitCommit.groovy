/*
 * Mutable holder pairing a commit hash with a username, neither validated.
 */
package org.gradle.ci.teamcity.model

class GitCommit {
    String hash
    String username
}
