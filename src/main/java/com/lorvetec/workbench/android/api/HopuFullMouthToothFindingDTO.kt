/*
 * Holds one tooth's finding from a full-mouth result, decoded from JSON where every field is
 * optional. Derived properties choose doctor tags over AI tags and clean them for display.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Each annotated field decodes from its snake_case name or its camelCase alias, and is written
 * back under the snake_case name.
 */
@Serializable
data class HopuFullMouthToothFindingDTO(
    val id: String? = null,
    @SerialName("tooth_code") @JsonNames("toothCode") val toothCode: String? = null,
    @SerialName("tooth_name") @JsonNames("toothName") val toothName: String? = null,
    @SerialName("ai_issue_tags") @JsonNames("aiIssueTags") val aiIssueTags: List<String> = emptyList(),
    @SerialName("doctor_issue_tags") @JsonNames("doctorIssueTags") val doctorIssueTags: List<String> = emptyList(),
    val tooth: String? = null,
    val finding: String? = null,
    val severity: String? = null
) {
    /**
     * Falls back to toothCode, and to an empty string when both are null.
     */
    val stableId: String get() = id ?: toothCode.orEmpty()

    /**
     * 医生标签非空时使用 doctor_issue_tags，否则使用 ai_issue_tags；去除首尾空白并丢弃空标签。
     */
    val allIssueTags: List<String>
        get() {
            val source = if (doctorIssueTags.isNotEmpty()) doctorIssueTags else aiIssueTags
            // A doctor list holding only blanks still wins over AI tags, so ["  "] yields [] even
            // when AI tags exist.
            return source.mapNotNull { value -> value.trim().takeIf { it.isNotEmpty() } }
        }

    /** 展示用的牙位标签：医生已确认时只取医生标签，否则取 allIssueTags。 */
    fun displayIssueTags(doctorConfirmed: Boolean): List<String> {
        // With doctor ["  "] and AI ["caries"], confirmed gives [] and unconfirmed gives [] too,
        // since allIssueTags already chose the doctor list.
        val source = if (doctorConfirmed) doctorIssueTags else allIssueTags
        return source.mapNotNull { value -> value.trim().takeIf { it.isNotEmpty() } }
    }

    /**
     * AI 标签或医生标签任一非空时，判定为有可显示的内容。
     */
    val hasVisibleContent: Boolean
        get() = aiIssueTags.isNotEmpty() || doctorIssueTags.isNotEmpty()
}
