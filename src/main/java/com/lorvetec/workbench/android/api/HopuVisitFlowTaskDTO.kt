package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** A task a visit flow or a meeting recording created; the meeting dialog lists them. */
@Serializable
data class HopuVisitFlowTaskDTO(
    val title: String? = null,
    @SerialName("task_name") @JsonNames("taskName") val taskName: String? = null,
    @SerialName("patient_name") @JsonNames("patientName") val patientName: String? = null,
    val owner: String? = null,
    val due: String? = null,
    val plan: String? = null,
)
