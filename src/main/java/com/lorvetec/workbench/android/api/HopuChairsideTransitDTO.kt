package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** A doctor's step on a chairside record's confirmation (behavior "confirmed"). */
@Serializable
data class HopuChairsideTransitDTO(
    val behavior: String,
    val note: String = "",
)
