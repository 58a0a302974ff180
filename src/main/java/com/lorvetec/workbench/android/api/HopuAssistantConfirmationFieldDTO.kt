/*
 * Serializable label and value pair; both strings are required when decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssistantConfirmationFieldDTO(
    val label: String,
    val value: String,
)
