/*
 * Serializable per-item record of patient name, status, reason and task id; any missing field
 * defaults to an empty string.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupSendDetailDTO(
    val itemId: String = "",
    val patientName: String = "",
    val status: String = "",
    val reason: String = "",
    val taskId: String = "",
)
