/*
 * Stand-in for the Gradle host (not Gradle itself): a task with a name, a project, a logger and
 * onlyIf conditions; execute() checks the task's required inputs and runs its @TaskAction methods.
 */
package org.gradle.api

import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Nested
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

import java.lang.reflect.AnnotatedElement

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
        checkInputs(this, '')
        getClass().methods.findAll { it.isAnnotationPresent(TaskAction) }.each {
            try {
                it.invoke(this)
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.cause
            }
        }
        true
    }

    /**
     * Fails when a property marked @Input (and not @Optional) or @Nested has no value; a @Nested
     * value has its own properties checked, named outer.inner.
     */
    private static void checkInputs(Object bean, String prefix) {
        requiredProperties(bean.getClass()).each { String name, AnnotatedElement element ->
            Object value = bean."$name"
            if (value == null) {
                throw new IllegalStateException("No value has been specified for property '$prefix$name'.")
            }
            if (element.isAnnotationPresent(Nested)) {
                checkInputs(value, "$prefix$name.")
            }
        }
    }

    private static Map<String, AnnotatedElement> requiredProperties(Class type) {
        Map<String, AnnotatedElement> found = [:]
        for (Class c = type; c != null; c = c.superclass) {
            c.declaredFields.findAll { required(it) }.each { found.putIfAbsent(it.name, it) }
            c.declaredMethods.findAll { it.name ==~ /(get|is)[A-Z].*/ && it.parameterCount == 0 && required(it) }.each {
                found.putIfAbsent(java.beans.Introspector.decapitalize(it.name.replaceFirst(/^(get|is)/, '')), it)
            }
        }
        found
    }

    private static boolean required(AnnotatedElement element) {
        element.isAnnotationPresent(Nested) || (element.isAnnotationPresent(Input) && !element.isAnnotationPresent(Optional))
    }
}
