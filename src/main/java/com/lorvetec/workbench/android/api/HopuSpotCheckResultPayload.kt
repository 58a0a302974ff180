package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * 质检结果回写的请求体。
 *
 * `rowVersion` 以 `row_version` 序列化，解析时也接受 `rowVersion`。
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuSpotCheckResultPayload(
    val verdict: String,
    val note: String,
    @SerialName("row_version")
    @JsonNames("rowVersion")
    val rowVersion: Int,
)
