/*
 * Build status for the builds locator; ANY adds no status dimension.
 */
package org.gradle.ci.teamcity

enum BuildStatus {
    ANY, FAILURE, SUCCESS
}
