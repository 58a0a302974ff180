/*
 * Serializable holder for the ok, changed and locked flags plus a fact id and status string.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts the id under "fact_id" or "factId", but encoding writes only "fact_id".
 */
@Serializable
data class HopuProfileFactActionDTO(
    val ok: Boolean,
    val changed: Boolean,
    @SerialName("fact_id")
    @JsonNames("factId")
    val factId: String,
    val status: String,
    val locked: Boolean,
)
