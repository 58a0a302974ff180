/*
 * Models a last-90-days business checkup snapshot for kotlinx.serialization, where every property
 * has a default so absent JSON keys decode to empty values. getIntakeWindows returns the supplied
 * intake map, or else a single window built from the top-level fields.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupLast90DTO(
    val key: String = "last90",
    val label: String = "",
    val start: String = "",
    val end: String = "",
    val window: String = "",
    val newPatients: Int = 0,
    val channels: List<HopuBusinessCheckupChannelIntakeDTO> = emptyList(),
    val sourceMix: List<HopuBusinessCheckupSourceMixDTO> = emptyList(),
    val tuanFirstShare: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO(),
    val referralFirstShare: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO(),
    val firstVisitTreatRate: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO(),
    val nextAppointmentRate: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO(),
    val cancelRate: HopuBusinessCheckupCancelRateDTO = HopuBusinessCheckupCancelRateDTO(),
    val consultation: HopuBusinessCheckupConsultationDTO = HopuBusinessCheckupConsultationDTO(),
    val intake: Map<String, HopuBusinessCheckupIntakeWindowDTO>? = null
) {
    // Without a non-empty intake map, a single 90-day window is built from the top-level fields.
    fun getIntakeWindows(): Map<String, HopuBusinessCheckupIntakeWindowDTO> {
        // Null and empty maps both fall through, while a non-empty map is returned unchanged and
        // never merged with the top-level fields.
        intake?.takeIf { it.isNotEmpty() }?.let { return it }
        // The fallback window is keyed "90" with length 90; cancelRate, consultation,
        // firstVisitTreatRate and nextAppointmentRate are not passed into it.
        return mapOf(
            "90" to HopuBusinessCheckupIntakeWindowDTO(
                90,
                start,
                end,
                newPatients,
                null,
                channels,
                sourceMix,
                tuanFirstShare,
                referralFirstShare
            )
        )
    }
}
