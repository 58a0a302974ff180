package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * One page of staff for a picker (the visit-flow consultant picker): the rows, where the next page starts, and how many
 * there are.
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
@Serializable
data class HopuStaffPageDTO(
    val list: List<HopuStaffDTO> = emptyList(),
    @SerialName("next_offset") @JsonNames("nextOffset") val nextOffset: Int = 0,
    val total: Int = 0,
)
