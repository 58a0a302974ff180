/*
 * Holds the assistant timeline's enabled and unread flags plus a cursor, decoded with
 * kotlinx.serialization; a missing deletedRevision decodes as 0.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssistantTimelineSummaryDTO(
    val enabled: Boolean,
    val hasUnread: Boolean,
    val latestCursor: String,
    val deletedRevision: Long = 0,
)
