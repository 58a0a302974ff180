/*
 * Serializable page of recent follow-up contacts; defaults let JSON missing any key decode as an
 * empty page.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupRecentContactPageDTO(
    val items: List<HopuFollowupRecentContactDTO> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false,
    val snapshot: String = "",
)
