/*
 * Serializable input with an optional readThrough string and an ids list that defaults to empty.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssistantTimelineReadIn(
    val readThrough: String? = null,
    val ids: List<String> = emptyList(),
)
