/*
 * Serializable payload holding only a required reason string; decoding fails without it.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuRecordingVoidDTO(
    val reason: String,
)
