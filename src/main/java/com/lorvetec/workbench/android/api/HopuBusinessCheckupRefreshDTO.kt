/*
 * Carries a serializable refresh result whose four fields all have defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding still succeeds when the input omits any key.
 */
@Serializable
data class HopuBusinessCheckupRefreshDTO(
    val status: String = "",
    val asOfDate: String = "",
    val snapshotId: String = "",
    val queued: Boolean = false
)
