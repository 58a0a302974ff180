/*
 * Carries three required integer counts, serializable with kotlinx.serialization and without
 * defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssessmentReportNumbersDTO(
    val problemTotal: Int,
    val toothCount: Int,
    val regionCount: Int,
)
