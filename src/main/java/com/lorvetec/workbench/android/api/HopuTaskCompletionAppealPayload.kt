/*
 * Serializable appeal body with a reason and a row version, written as row_version, with
 * rowVersion also accepted when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuTaskCompletionAppealPayload(
    val reason: String,
    @SerialName("row_version")
    @JsonNames("rowVersion")
    val rowVersion: Int,
)
