/*
 * Decodes an echo check's count, title, note, answers and rows, with defaults covering absent JSON
 * keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupEchoCheckDTO(
    val count: Int = 0,
    val title: String = "",
    val note: String = "",
    val answers: List<HopuFollowupEchoAnswerDTO> = emptyList(),
    val rows: List<HopuFollowupEchoRowDTO> = emptyList(),
)
