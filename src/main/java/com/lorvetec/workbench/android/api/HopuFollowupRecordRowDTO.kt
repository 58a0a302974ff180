package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Followup record row.
 */
@Serializable
data class HopuFollowupRecordRowDTO(
    val itemId: String = "",
    val date: String = "",
    val dateText: String = "",
    val title: String = "",
    val detail: String = "",
    val state: String = "",
    val stateLabel: String = "",
)
