/*
 * Stand-in for the Gradle host (not Gradle itself): the @Optional annotation.
 */
package org.gradle.api.tasks

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target([ElementType.METHOD, ElementType.FIELD])
@interface Optional {
}
