/*
 * Holds an app installation's push registration (installation id, platform, provider, token, app
 * version) for kotlinx serialization under snake_case keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding always writes the SerialName keys, while JSON decoding also accepts the camelCase
 * JsonNames alternatives for the same fields.
 */
@Serializable
data class HopuPushDevicePayload(
    @SerialName("device_id") @JsonNames("deviceId") val appInstallationId: String,
    val platform: String,
    val provider: String,
    @SerialName("push_token") @JsonNames("pushToken") val token: String,
    @SerialName("app_version") @JsonNames("appVersion") val appVersion: String,
)
