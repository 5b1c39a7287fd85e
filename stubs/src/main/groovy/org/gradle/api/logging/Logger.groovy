/*
 * Stand-in for the Gradle host (not Gradle itself): quiet messages go to standard output, info
 * messages only when info logging is on, errors to standard error with their stack trace.
 */
package org.gradle.api.logging

class Logger {
    static volatile boolean infoEnabled = false

    void quiet(String message) {
        println message
    }

    void info(String message) {
        if (infoEnabled) {
            println message
        }
    }

    void error(String message, Throwable throwable) {
        System.err.println message
        throwable.printStackTrace()
    }
}
