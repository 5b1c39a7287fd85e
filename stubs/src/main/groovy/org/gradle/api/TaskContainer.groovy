/*
 * Stand-in for the Gradle host (not Gradle itself): creates tasks by type, configures them with a
 * closure and asks the task rules for names it does not hold.
 */
package org.gradle.api

class TaskContainer {
    private final Project project
    private final Map<String, DefaultTask> tasks = [:]
    private final List<Closure> rules = []

    TaskContainer(Project project) {
        this.project = project
    }

    public <T extends DefaultTask> T create(String name, Class<T> type, Closure configure) {
        T task = type.newInstance()
        task.name = name
        task.project = project
        tasks[name] = task
        configure.resolveStrategy = Closure.DELEGATE_FIRST
        configure.delegate = task
        configure.call(task)
        task
    }

    void addRule(String description, Closure rule) {
        rules << rule
    }

    DefaultTask findByName(String name) {
        if (!tasks.containsKey(name)) {
            rules.each { it.call(name) }
        }
        tasks[name]
    }

    Set<String> getNames() {
        tasks.keySet()
    }
}
