/*
 * Serializable level entry; decoding needs all three string fields present.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuScoreLevelRangeDTO(
    val level: String,
    val range: String,
    val description: String,
)
