package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

// 同一字段同时以 camelCase（`flowId`、`taskName`）和 snake_case（`flow_id`、`task_name`）两种键提交。
@Serializable
internal data class HopuMeetingTaskDraftSubmitDTO(
    val id: String? = null,
    @SerialName("draft_id") @JsonNames("draftId") val draftId: String? = null,
    val patientId: String? = null,
    @SerialName("flowId") val flowIdCompat: String? = null,
    val nodeKey: String? = null,
    val nodeName: String? = null,
    val consultationTaskId: String? = null,
    val consultationPosition: String? = null,
    val patientName: String? = null,
    @SerialName("taskName") val taskNameCompat: String? = null,
    val ownerUserId: String? = null,
    val sourceExcerpt: String? = null,
    // 以下字段使用 snake_case 序列名
    @SerialName("flow_id") val flowId: String? = null,
    @SerialName("task_name") val taskName: String = "",
    @SerialName("task_owner") @JsonNames("taskOwner") val taskOwner: String? = null,
    @SerialName("due_date") @JsonNames("dueDate") val dueDate: String? = null,
)
