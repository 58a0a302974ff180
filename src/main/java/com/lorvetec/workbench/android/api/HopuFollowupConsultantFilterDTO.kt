/*
 * Describes a consultant filter decoded with kotlinx.serialization, carrying its options plus
 * current and default selections.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes.
 */
@Serializable
data class HopuFollowupConsultantFilterDTO(
    val enabled: Boolean = false,
    val selected: String = "all",
    @SerialName("default")
    val defaultSelection: String = "all",
    val showLabels: Boolean = false,
    val options: List<HopuFollowupConsultantOptionDTO> = emptyList()
)
