/*
 * Serializable text-and-tone pair; both fields lack defaults, so decoding fails if either is
 * missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuProfileFactChipDTO(
    val text: String,
    val tone: String,
)
