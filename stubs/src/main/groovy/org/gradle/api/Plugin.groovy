/*
 * Stand-in for the Gradle host (not Gradle itself): a plugin applied to a target.
 */
package org.gradle.api

interface Plugin<T> {
    void apply(T target)
}
