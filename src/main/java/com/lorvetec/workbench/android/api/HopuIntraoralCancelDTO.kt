/*
 * Pairs a session id with a status, writing session_id while also reading sessionId; status has
 * only one key.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuIntraoralCancelDTO(
    @SerialName("session_id")
    @JsonNames("sessionId")
    val sessionId: String,
    val status: String,
)
