/*
 * Serializable label and value pair, both required when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAdviceFieldDTO(
    val label: String,
    val value: String,
)
