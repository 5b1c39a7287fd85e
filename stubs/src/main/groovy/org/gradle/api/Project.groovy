/*
 * Stand-in for the Gradle host (not Gradle itself): a project holding -P properties, extra
 * properties set through ext { } and a task container.
 */
package org.gradle.api

class Project {
    final Map<String, Object> projectProperties
    final ExtraProperties ext = new ExtraProperties()
    final TaskContainer tasks = new TaskContainer(this)

    Project(Map<String, Object> projectProperties = [:]) {
        this.projectProperties = projectProperties
    }

    void ext(Closure configure) {
        configure.resolveStrategy = Closure.DELEGATE_FIRST
        configure.delegate = ext
        configure.call()
    }

    boolean hasProperty(String name) {
        ext.has(name) || projectProperties.containsKey(name) || metaClass.hasProperty(this, name) != null
    }

    Object property(String name) {
        if (!hasProperty(name)) {
            throw new MissingPropertyException("Could not get unknown property '$name' for project", name, Project)
        }
        findProperty(name)
    }

    /**
     * Extra properties are checked before the project object's own properties here, while Gradle
     * checks the project object itself first.
     */
    Object findProperty(String name) {
        if (ext.has(name)) {
            return ext.values[name]
        }
        if (projectProperties.containsKey(name)) {
            return projectProperties[name]
        }
        metaClass.hasProperty(this, name) ? metaClass.getProperty(this, name) : null
    }

    @Override
    Object getProperty(String name) {
        property(name)
    }
}
