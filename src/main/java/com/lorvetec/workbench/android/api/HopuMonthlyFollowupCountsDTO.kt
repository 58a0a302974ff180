/*
 * Serializable set of four integer counts (due, done, rejected, suppressed); any field absent from
 * the input decodes as zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuMonthlyFollowupCountsDTO(
    val due: Int = 0,
    val done: Int = 0,
    val rejected: Int = 0,
    val suppressed: Int = 0,
)
