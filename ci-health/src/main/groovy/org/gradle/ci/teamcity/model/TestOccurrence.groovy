/*
 * Mutable holder for one test's outcome within a build.
 */
package org.gradle.ci.teamcity.model

class TestOccurrence {
    Integer buildId
    Integer duration
    String name
    String status
    String id
    String details
    /**
     * Every argument defaults to null, so callers may pass only a leading prefix of the fields
     * positionally.
     */
    TestOccurrence(Integer buildId = null, Integer duration = null, String name = null, String status = null,  String id = null, String details = null) {
        this.buildId = buildId
        this.duration = duration
        this.name = name
        this.status = status
        this.id = id
        this.details = details
    }
}
