package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** One page of a patient's profile facts (PatientProfileFactsCard): the facts and how many there are in all. */
@Serializable
data class HopuProfileFactPageDTO(
    val items: List<HopuProfileFactDTO> = emptyList(),
    val total: Int = 0,
)
