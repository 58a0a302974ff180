/*
 * Serializable holder grouping row DTOs under a key, titles, visit date and legacy flag.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are absent.
 */
@Serializable
data class HopuFollowupRecordSectionDTO(
    val key: String = "",
    val title: String = "",
    val subtitle: String = "",
    val visitDate: String = "",
    val legacy: Boolean = false,
    val rows: List<HopuFollowupRecordRowDTO> = emptyList()
)
