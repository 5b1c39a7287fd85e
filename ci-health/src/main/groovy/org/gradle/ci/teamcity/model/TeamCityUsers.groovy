/*
 * Translates TeamCity user names to Slack user names using a fixed table. Several TeamCity aliases
 * can map to one Slack name.
 */
package org.gradle.ci.teamcity.model

class TeamCityUsers {
    private static tcToSlackUserNames = [
        "alice" : "asmith",
        "a.smith": "asmith",
        "bob": "bjones",
        "carol" : "cwhite",
        "carol.white": "cwhite",
        "dave": "dgreen"
    ]

    static def tcToSlackUserName(String tcName) {
        if (tcToSlackUserNames.containsKey(tcName)) {
            return tcToSlackUserNames.get(tcName)
        }
        // Names not in the table, including null, pass through unchanged.
        return tcName
    }
}
