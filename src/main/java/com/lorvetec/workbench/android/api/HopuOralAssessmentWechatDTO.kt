/*
 * Carries one required boolean flag between the app and JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes "wechat_added"; decoding also accepts "wechatAdded".
 */
@Serializable
data class HopuOralAssessmentWechatDTO(
    @SerialName("wechat_added") @JsonNames("wechatAdded")
    val wechatAdded: Boolean,
)
