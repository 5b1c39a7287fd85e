/*
 * Names the tags attached to builds and classifies a tag set with static checks; the flaky and
 * environment checks also need a prefixed issue or agent tag.
 */
package org.gradle.ci.tagging

class BuildTagCategory {
    public static final String VALID = "valid"
    public static final String FLAKY = "flaky"
    public static final String ENVIRONMENT = "environment"
    public static final String QUARANTINE = "quarantine"
    public static final String ISSUE_PREFIX = "issue-"
    public static final String AGENT_PREFIX = "agent-"
    public static final String AUTO = "auto"
    public static final String REQUIRES_INVESTIGATION = "requires-investigation"

    static boolean isValidFail(Set<String> tags) {
        return tags.contains(VALID)
    }

    static boolean isFlakyIssue(Set<String> tags) {
        // find returns the first tag starting with "issue-" or null, so under Groovy truth {flaky}
        // alone is false but {flaky, issue-7} is true.
        return tags.contains(FLAKY) && tags.find({it.startsWith(ISSUE_PREFIX)})
    }

    static boolean isEnvironmentIssue(Set<String> tags) {
        return tags.contains(ENVIRONMENT) && tags.find({it.startsWith(ISSUE_PREFIX)})
    }

    static boolean isEnvironmentAgentProblem(Set<String> tags) {
        return tags.contains(ENVIRONMENT) && tags.find({it.startsWith(AGENT_PREFIX)})
    }

    static boolean isInQuarantine(Set<String> tags) {
        return tags.contains(QUARANTINE)
    }

    static boolean isAutoTagged(Set<String> tags) {
        return tags.contains(AUTO)
    }
}
