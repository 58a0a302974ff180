/*
 * Holds one report delivery record read from JSON, which accepts both snake_case and camelCase
 * keys and writes the snake_case ones.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only id is required; other missing keys decode as null, and status as an empty string. Status is
 * read from "status" or "sendStatus".
 */
@Serializable
data class HopuFullMouthReportDeliveryDTO(
    val id: String,
    @JsonNames("deliveryType")
    @SerialName("delivery_type")
    val deliveryType: String? = null,
    val recipient: String? = null,
    @JsonNames("reportUrl")
    @SerialName("report_url")
    val reportUrl: String? = null,
    val channel: String? = null,
    @JsonNames("sendStatus")
    val status: String = "",
    @JsonNames("createdAt")
    @SerialName("created_at")
    val createdAt: String? = null
)
