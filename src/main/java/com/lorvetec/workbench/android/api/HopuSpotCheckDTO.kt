package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * 质控抽检项 DTO。
 *
 * 所有字段缺省时都为空串。
 */
@Serializable
public data class HopuSpotCheckDTO(
    val itemId: String = "",
    val phone: String = "",
    val phoneTail: String = "",
    val cardLabel: String = "",
    val channelLabel: String = "",
    val frontdeskFeedback: String = "",
    val feedbackNote: String = "",
    val ownerName: String = "",
    val verdict: String = "",
    val verdictLabel: String = "",
    val note: String = "",
    val verdictAt: String = "",
    val checkerName: String = "",
)
