/*
 * Stand-in for the Gradle command line (not Gradle itself). Usage:
 *   Gradle --apply <plugin class> [--apply …] [-Pname=value …] [-Dname=value …] [--info] <task> …
 * It creates a project from the -P properties, applies the named plugins, asks the task rules for
 * task names it does not hold, checks each task's onlyIf and runs its @TaskAction methods.
 * The built-in task "properties" prints the project and extra properties.
 */
package standin

import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger

class Gradle {
    static void main(String[] args) {
        try {
            run(args as List)
        } catch (Throwable e) {
            System.err.println "BUILD FAILED: ${e}"
            System.exit(1)
        }
    }

    static Project run(List<String> args) {
        Map<String, Object> properties = [:]
        List<String> plugins = []
        List<String> taskNames = []
        for (int i = 0; i < args.size(); i++) {
            String arg = args[i]
            if (arg == '--apply') {
                plugins << args[++i]
            } else if (arg == '--info') {
                Logger.infoEnabled = true
            } else if (arg.startsWith('-P') || arg.startsWith('-D')) {
                List<String> pair = arg.substring(2).split('=', 2) as List
                String value = pair.size() > 1 ? pair[1] : ''
                arg.startsWith('-P') ? properties.put(pair[0], value) : System.setProperty(pair[0], value)
            } else {
                taskNames << arg
            }
        }
        Project project = new Project(properties)
        plugins.each { ((Plugin<Project>) Class.forName(it).newInstance()).apply(project) }
        taskNames.each { String name ->
            if (name == 'properties') {
                (properties + project.ext.values).sort().each { k, v -> println "$k: $v" }
                return
            }
            DefaultTask task = project.tasks.findByName(name)
            if (task == null) {
                throw new IllegalArgumentException("Task '$name' not found. Tasks: ${project.tasks.names.sort()}")
            }
            println "> Task :$name${task.execute() ? '' : ' SKIPPED'}"
        }
        project
    }
}
