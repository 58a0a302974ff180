/*
 * Holds one group's count plus optional share, paid and paidShare values for kotlinx
 * serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing count becomes zero and the missing doubles become null, through their
 * defaults.
 */
@Serializable
data class HopuBusinessCheckupSourceMixDTO(
    val group: String,
    val count: Int = 0,
    val share: Double? = null,
    val paid: Double? = null,
    val paidShare: Double? = null,
)
