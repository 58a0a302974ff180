/*
 * Serializable option with code, label and tooth class; decoding reads the tooth class from
 * toothClass or tooth_class.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsideOptionDTO(
    val code: String,
    val label: String,
    @JsonNames("tooth_class")
    val toothClass: String = "",
)
