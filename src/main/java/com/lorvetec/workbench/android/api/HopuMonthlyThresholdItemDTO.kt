/*
 * Serializable key and label pair with the same shape; omitted fields decode to their defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuMonthlyThresholdItemDTO(
    val key: String = "",
    val label: String = "",
)
