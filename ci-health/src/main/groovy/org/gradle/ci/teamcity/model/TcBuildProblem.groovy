/*
 * Mutable holder describing one build problem, whose generated toString lists its field values.
 */
package org.gradle.ci.teamcity.model

import groovy.transform.ToString

@ToString
class TcBuildProblem {
    String type
    String buildId
    String webUrl
    String details  // Warning! This is *not* a map as you might expect
}
