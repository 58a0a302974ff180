/*
 * Holds a patient update as a serializable data class, where name and phone are required and the
 * other fields default to null when missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The opt-in enables JsonNames, so decoding accepts projectIntent or project_intent, while
 * encoding writes project_intent.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuPatientUpdateDTO(
    val name: String,
    val phone: String,
    val gender: String? = null,
    val age: String? = null,
    val source: String? = null,
    val stage: String? = null,
    @SerialName("project_intent") @JsonNames("projectIntent") val projectIntent: String? = null,
    val owner: String? = null
)
