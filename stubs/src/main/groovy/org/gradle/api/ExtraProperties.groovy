/*
 * Stand-in for the Gradle host (not Gradle itself): the extra properties of a project, set and
 * read by name inside ext { }.
 */
package org.gradle.api

class ExtraProperties {
    final Map<String, Object> values = [:]

    boolean has(String name) {
        values.containsKey(name)
    }

    def propertyMissing(String name, value) {
        values[name] = value
    }

    def propertyMissing(String name) {
        if (!has(name)) {
            throw new MissingPropertyException(name, ExtraProperties)
        }
        values[name]
    }
}
