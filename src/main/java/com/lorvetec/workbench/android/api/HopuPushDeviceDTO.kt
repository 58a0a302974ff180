/*
 * Holds one push-notification device record that kotlinx.serialization maps to and from snake_case
 * JSON keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * When decoding with kotlinx Json, the camelCase alternate names are also accepted, but encoding
 * writes snake_case only. A missing deviceId or active fails decoding, while absent optional
 * fields fall back to null or an empty lastSeenAt.
 */
@Serializable
data class HopuPushDeviceDTO(
    @SerialName("id") val id: String? = null,
    @SerialName("device_id") @JsonNames("deviceId") val deviceId: String,
    @SerialName("platform") val platform: String? = null,
    @SerialName("provider") val provider: String? = null,
    @SerialName("app_version") @JsonNames("appVersion") val appVersion: String? = null,
    @SerialName("active") val active: Boolean,
    @SerialName("last_seen_at") @JsonNames("lastSeenAt") val lastSeenAt: String = "",
)
