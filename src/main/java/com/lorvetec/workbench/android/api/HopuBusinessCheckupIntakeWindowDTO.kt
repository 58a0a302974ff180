/*
 * Carries one intake window's new-patient count, paid total, and per-channel, source and share
 * breakdowns for a business checkup.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, with zero, empty, null or
 * default target values.
 */
@Serializable
data class HopuBusinessCheckupIntakeWindowDTO(
    val days: Int = 0,
    val start: String = "",
    val end: String = "",
    val newPatients: Int = 0,
    val totalPaid: Double? = null,
    val channels: List<HopuBusinessCheckupChannelIntakeDTO> = emptyList(),
    val sourceMix: List<HopuBusinessCheckupSourceMixDTO> = emptyList(),
    val tuanFirstShare: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO(),
    val referralFirstShare: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO()
)
