/*
 * Serializable pair of strings describing a timeline clear.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding JSON that lacks either key fails.
 */
@Serializable
data class HopuAssistantTimelineClearDTO(
    val clearedCursor: String,
    val clearedAt: String,
)
