/*
 * The pipeline stages in their order, each with the id of its stage build type; UNKNOWN has none.
 */
package org.gradle.ci.teamcity.model

enum BuildStage {
    QUICK_FEEDBACK_LINUX_ONLY("Gradle_Check_Stage_QuickFeedbackLinuxOnly"),
    QUICK_FEEDBACK("Gradle_Check_Stage_QuickFeedback"),
    READY_FOR_MERGE("Gradle_Check_Stage_ReadyforMerge"),
    READY_FOR_NIGHTLY("Gradle_Check_Stage_ReadyforNightly"),
    READY_FOR_RELEASE("Gradle_Check_Stage_ReadyforRelease"),
    UNKNOWN(null)

    final String id

    BuildStage(String id) {
        this.id = id
    }
}
