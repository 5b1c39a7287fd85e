/*
 * Stand-in for the Gradle host (not Gradle itself): a task with a name, a project, a logger and
 * onlyIf conditions; execute() runs its @TaskAction methods.
 */
package org.gradle.api

import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.tasks.TaskAction

class DefaultTask {
    String name
    Project project
    private final List<Closure> conditions = []

    Logger getLogger() {
        Logging.getLogger(getClass())
    }

    void onlyIf(Closure condition) {
        conditions << condition
    }

    /**
     * Returns false when an onlyIf condition skipped the task.
     */
    boolean execute() {
        if (!conditions.every { it.call(this) }) {
            return false
        }
        getClass().methods.findAll { it.isAnnotationPresent(TaskAction) }.each {
            try {
                it.invoke(this)
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.cause
            }
        }
        true
    }
}
