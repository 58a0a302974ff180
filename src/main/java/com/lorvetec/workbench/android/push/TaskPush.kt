/*
 * Carries a task push route through an Intent: putTaskPushRoute copies each route field into a
 * string extra under a private key, and taskPushRoute reads those keys back into the map shape
 * that TaskPushRoute.from parses, so both functions must change together when a field is added.
 */
package com.lorvetec.workbench.android.push

import android.content.Intent

const val TASK_PUSH_ACTION = "open_task_card"
const val TASK_PUSH_CHANNEL_ID = "visit_task_arrivals"
const val TASK_PUSH_PERMISSION_REQUEST_CODE = 4312

private const val EXTRA_TASK_PUSH_ACTION = "hopu.taskPush.action"
private const val EXTRA_NOTIFICATION_ID = "hopu.taskPush.notificationId"
private const val EXTRA_TENANT_ID = "hopu.taskPush.tenantId"
private const val EXTRA_TASK_ID = "hopu.taskPush.taskId"
private const val EXTRA_MEDICAL_RECORD_NO = "hopu.taskPush.medicalRecordNo"

/**
 * Writes the same five fields that taskPushRoute reads back; the messaging service calls this on
 * the intent that opens when a notification is tapped.
 */
fun Intent.putTaskPushRoute(route: TaskPushRoute) {
    putExtra(EXTRA_TASK_PUSH_ACTION, route.action)
    putExtra(EXTRA_NOTIFICATION_ID, route.notificationId)
    putExtra(EXTRA_TENANT_ID, route.tenantId)
    putExtra(EXTRA_TASK_ID, route.taskId)
    putExtra(EXTRA_MEDICAL_RECORD_NO, route.medicalRecordNo)
}

// Rebuilds the route from intent extras, using the same keys as the push data payload.
fun Intent.taskPushRoute(): TaskPushRoute? {
    return TaskPushRoute.from(
        mapOf(
            "action" to (getStringExtra(EXTRA_TASK_PUSH_ACTION).orEmpty()),
            "notificationId" to (getStringExtra(EXTRA_NOTIFICATION_ID).orEmpty()),
            "tenantId" to (getStringExtra(EXTRA_TENANT_ID).orEmpty()),
            "taskId" to (getStringExtra(EXTRA_TASK_ID).orEmpty()),
            "medicalRecordNo" to (getStringExtra(EXTRA_MEDICAL_RECORD_NO).orEmpty())
        )
    )
}
