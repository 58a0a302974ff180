/*
 * Wraps the next appointment as one text field, which is empty if absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupNextAppointmentDTO(
    val text: String = "",
)
