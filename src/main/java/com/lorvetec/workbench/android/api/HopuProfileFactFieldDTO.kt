/*
 * Serializable labelled fact whose value stays raw JSON, so any JSON shape deserializes.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class HopuProfileFactFieldDTO(
    val label: String,
    val value: JsonElement,
    val kind: String
)
