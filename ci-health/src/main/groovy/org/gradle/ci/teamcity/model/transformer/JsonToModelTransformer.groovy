/*
 * A type that turns parsed JSON into a model object of type T.
 */
package org.gradle.ci.teamcity.model.transformer

public interface JsonToModelTransformer<T> {

    T transform(def json)
}
