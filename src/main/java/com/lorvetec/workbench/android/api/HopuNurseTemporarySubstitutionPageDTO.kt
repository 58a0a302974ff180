/*
 * Holds one decoded page of substitution records; any missing field falls back to an empty list,
 * zero total, limit ten and offset zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuNurseTemporarySubstitutionPageDTO(
    val items: List<HopuNurseTemporarySubstitutionDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0
)
