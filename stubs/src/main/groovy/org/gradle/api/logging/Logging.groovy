/*
 * Stand-in for the Gradle host (not Gradle itself): hands out loggers.
 */
package org.gradle.api.logging

class Logging {
    static Logger getLogger(Class type) {
        new Logger()
    }
}
