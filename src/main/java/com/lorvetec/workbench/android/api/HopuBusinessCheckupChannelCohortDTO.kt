/*
 * Holds one channel cohort's counts and rates as a kotlinx-serializable data record.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field except source is absent.
 */
@Serializable
data class HopuBusinessCheckupChannelCohortDTO(
    val source: String,
    val group: String = "",
    val eligible: Int = 0,
    val return90: Double? = null,
    val ltv90: Double? = null,
    val ge1000Rate: Double? = null,
)
