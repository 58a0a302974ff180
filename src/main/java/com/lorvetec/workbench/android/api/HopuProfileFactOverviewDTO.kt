/*
 * Holds a serializable overview with a total count, an optional as-of string and a list of
 * category tiles.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Missing fields fall back to 0, null or an empty list; dataAsOf reads "data_as_of" or "dataAsOf"
 * and is written as "data_as_of".
 */
@Serializable
data class HopuProfileFactOverviewDTO(
    val total: Int = 0,
    @SerialName("data_as_of") @JsonNames("dataAsOf") val dataAsOf: String? = null,
    val categories: List<HopuProfileFactOverviewTileDTO> = emptyList(),
)
