package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** Why the decision was not to contact the patient this round, with the facts it rests on. */
@Serializable
data class HopuFollowupSkippedBasisDTO(
    val reason: String = "",
    val evidence: List<String> = emptyList(),
)
