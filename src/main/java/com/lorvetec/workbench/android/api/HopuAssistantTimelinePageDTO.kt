/*
 * Holds one serializable timeline page: its items, a read-through cursor, optional older and newer
 * cursors, and flags for more pages.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * When decoding, the two optional cursors default to null and deletedRevision to 0; the other
 * fields must be present.
 */
@Serializable
data class HopuAssistantTimelinePageDTO(
    val enabled: Boolean,
    val items: List<HopuAssistantTimelineItemDTO>,
    val readThroughCursor: String,
    val olderCursor: String? = null,
    val newerCursor: String? = null,
    val hasMoreOlder: Boolean,
    val hasMoreNewer: Boolean,
    val deletedRevision: Long = 0
)
