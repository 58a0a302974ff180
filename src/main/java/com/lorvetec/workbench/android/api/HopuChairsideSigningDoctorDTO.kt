/*
 * Serializable id and name pair, where a missing name decodes as empty.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuChairsideSigningDoctorDTO(
    val id: String,
    val name: String = "",
)
