/*
 * Serializable evidence item for a follow-up draft, where missing keys decode to zero or empty.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupDraftEvidenceDTO(
    val no: Int = 0,
    val id: String = "",
    val text: String = "",
    val source: String = ""
)
