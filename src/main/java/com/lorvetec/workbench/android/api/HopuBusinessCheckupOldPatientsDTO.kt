/*
 * Serializable old-patient counts; absent counts decode as zero, an absent rate as null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupOldPatientsDTO(
    val eligible: Int = 0,
    val returned: Int = 0,
    val rate: Double? = null,
    val dormant: Int = 0,
)
