/*
 * Serializable bucket identified by key; when missing, label, n and dealRate default to empty,
 * zero and null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupDurationBucketDTO(
    val key: String,
    val label: String = "",
    val n: Int = 0,
    val dealRate: Double? = null,
)
