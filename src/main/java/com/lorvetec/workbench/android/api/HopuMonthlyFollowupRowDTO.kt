/*
 * Holds one follow-up row as a kotlinx-serializable record, where every field has a default so
 * missing keys decode to empty text, or to null for contacted.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Contacted is nullable, so an unknown answer stays distinct from false.
 */
@Serializable
data class HopuMonthlyFollowupRowDTO(
    val itemId: String = "",
    val patientId: String = "",
    val patientName: String = "",
    val reason: String = "",
    val channel: String = "",
    val status: String = "",
    val tone: String = "",
    val result: String = "",
    val note: String = "",
    val contacted: Boolean? = null,
    val actor: String = "",
    val doneAt: String = "",
    val latest: String = "",
)
