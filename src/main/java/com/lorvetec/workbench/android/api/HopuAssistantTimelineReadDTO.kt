/*
 * Serializable type holding an updated count, an optional cursor defaulting to null, and an unread
 * flag.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssistantTimelineReadDTO(
    val updated: Int,
    val readThroughCursor: String? = null,
    val hasUnread: Boolean,
)
