/*
 * Holds one integer row version for JSON encoding and decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding reads either "row_version" or "rowVersion"; encoding always writes "row_version".
 */
@Serializable
data class HopuTaskVersionPayload(
    @SerialName("row_version")
    @JsonNames("rowVersion")
    val rowVersion: Int,
)
