package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

// ── 客户留存 ──

@Serializable
data class HopuBusinessCheckupRetentionDTO(
    val cohorts: List<HopuBusinessCheckupCohortDTO> = emptyList(),
    val oldPatients: HopuBusinessCheckupOldPatientsDTO = HopuBusinessCheckupOldPatientsDTO(),
    /** 老患者目标 */
    val oldPatientTarget: Double? = null,
    val oldPatientTargetKey: String? = null,
    /** 一次性消耗比例 */
    val singleVisitShare: Double? = null,
    /** 净复购 12 月 */
    val cleanRepeat12mRate: Double? = null,
    val oldPatientRevenueShare: Double? = null,
    val highValue: HopuBusinessCheckupHighValueDTO = HopuBusinessCheckupHighValueDTO(),
)
