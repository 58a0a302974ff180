/*
 * Carries a checkup metric's value, previous value and target as a serializable data class.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Null defaults make each field optional when decoding.
 */
@Serializable
data class HopuBusinessCheckupTargetDTO(
    val value: Double? = null,
    val previous: Double? = null,
    val previousLabel: String? = null,
    val target: Double? = null,
    val targetKey: String? = null,
    val higherIsBetter: Boolean? = null,
    val sampleSize: Int? = null,
    val withFuture: Int? = null,
)
