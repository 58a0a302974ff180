/*
 * Serializable patient summary; each field, age included, is a string that is empty when its key
 * is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupRecordPatientDTO(
    val patientId: String = "",
    val name: String = "",
    val gender: String = "",
    val age: String = "",
    val phone: String = "",
)
