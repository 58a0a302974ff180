/*
 * Turns a push message's string data into a task route, returning null unless the action matches
 * TASK_PUSH_ACTION and all four identifiers are present.
 */
package com.lorvetec.workbench.android.push

import kotlinx.serialization.Serializable

@Serializable
data class TaskPushRoute(
    val notificationId: String,
    val tenantId: String,
    val taskId: String,
    val medicalRecordNo: String = "",
    val action: String = TASK_PUSH_ACTION,
    val opensDetail: Boolean = false,
    // Stamped when the route is opened, so opening the same route again is a new value.
    val openedAtMs: Long = 0L
) {
    /**
     * Only the three identifiers form the id, so routes differing in opensDetail or openedAtMs
     * share one, e.g. "n1:t1:k9".
     */
    val id: String
        get() = "$notificationId:$tenantId:$taskId"

    companion object {
        fun from(data: Map<String, String>): TaskPushRoute? {
            // Missing keys and whitespace-only values both become empty, so the blank checks below
            // treat them alike.
            fun field(name: String): String = data[name]?.trim().orEmpty()

            val action = field("action")
            if (action != TASK_PUSH_ACTION) return null
            val notificationId = field("notificationId")
            val tenantId = field("tenantId")
            val taskId = field("taskId")
            val medicalRecordNo = field("medicalRecordNo")
            // medicalRecordNo has a constructor default but is required here.
            if (notificationId.isBlank() ||
                tenantId.isBlank() ||
                taskId.isBlank() ||
                medicalRecordNo.isBlank()
            ) return null
            // opensDetail and openedAtMs stay at their defaults, false and 0.
            return TaskPushRoute(
                notificationId = notificationId,
                tenantId = tenantId,
                taskId = taskId,
                medicalRecordNo = medicalRecordNo,
                action = action
            )
        }
    }
}
