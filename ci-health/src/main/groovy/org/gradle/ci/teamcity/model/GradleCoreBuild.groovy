/*
 * Record of one build whose fields are set once through the generated positional constructor, with
 * two durations derived from its timestamps.
 */
package org.gradle.ci.teamcity.model

import groovy.transform.TupleConstructor

import java.time.Duration

/**
 * Constructor arguments follow the field declaration order, so reordering fields silently changes
 * what every positional call assigns.
 */
@TupleConstructor
class GradleCoreBuild {
    final Integer id, upstreamBuildId
    final String buildTypeId
    final Integer stage
    final String status, statusText
    final Boolean failedToStart
    final Date queuedDate, startDate, finishDate
    final String commitId, agentName, branchName
    final List<TestOccurrence> tests
    final List<Integer> dependencyBuildIds

    /**
     * Queued-to-finished time, e.g. queued 10:00 and finished 10:30 gives 30 minutes; throws
     * NullPointerException if either timestamp is null.
     */
    Duration totalDuration() {
        Duration.between(queuedDate.toInstant(), finishDate.toInstant())
    }

    Duration executionDuration() {
        Duration.between(startDate.toInstant(), finishDate.toInstant())
    }
}
