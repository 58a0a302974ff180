/*
 * Models one assistant socket message for kotlinx serialization, where only type is required and
 * the other fields are optional.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuAssistantTimelineItemDTO
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input fall back to their null defaults.
 */
@Serializable
internal data class AssistantSocketEvent(
    val type: String,
    val id: String? = null,
    val deletedRevision: Long? = null,
    val cursor: String? = null,
    val prevCursor: String? = null,
    val latestCursor: String? = null,
    val hasUnread: Boolean? = null,
    val message: HopuAssistantTimelineItemDTO? = null,
)
