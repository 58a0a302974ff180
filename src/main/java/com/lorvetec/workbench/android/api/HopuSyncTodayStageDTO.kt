/*
 * Serializable record of one sync stage, where missing success or failed counts decode as 0.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuSyncTodayStageDTO(
    val key: String,
    val label: String,
    val status: String,
    val success: Int = 0,
    val failed: Int = 0,
)
