package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * # [Mirror API] · HopuRecordingVoidResultDTO
 *
 * ## 用途（白话）
 * - 作废录音结果的返回。
 * - 字段接受 snake_case，同时兼容 camelCase 别名。
 */
@Serializable
/**
 * HopuRecordingVoidResultDTO
 *
 * - ok / 是否成功
 * - recordingId / 录音 id
 * - state / 作废后 recording 的状态字符串
 * - revertedFields / 被回滚的字段名
 * - revertedCount / 回滚数量
 * - invalidatedHistoryCount / 作废的历史条数
 * - affectedTaskCount / 受影响 task 数
 * - alreadyVoided / 是否此前已作废
 */
data class HopuRecordingVoidResultDTO(
    val ok: Boolean,
    @SerialName("recording_id") @JsonNames("recordingId") val recordingId: String,
    val state: String,
    @SerialName("reverted_fields") @JsonNames("revertedFields") val revertedFields: List<String> = emptyList(),
    @SerialName("reverted_count") @JsonNames("revertedCount") val revertedCount: Int = 0,
    @SerialName("invalidated_history_count") @JsonNames("invalidatedHistoryCount") val invalidatedHistoryCount: Int = 0,
    @SerialName("affected_task_count") @JsonNames("affectedTaskCount") val affectedTaskCount: Int = 0,
    @SerialName("already_voided") @JsonNames("alreadyVoided") val alreadyVoided: Boolean = false,
)
