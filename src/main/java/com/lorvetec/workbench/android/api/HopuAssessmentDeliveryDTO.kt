/*
 * Holds one serializable record of an assessment delivery's stage, statuses, error details, phone
 * and WeChat flags, progress, and advisor QR link.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so kotlinx.serialization decoding fails unless the input
 * supplies every field.
 */
@Serializable
data class HopuAssessmentDeliveryDTO(
    val stage: String,
    val qrStatus: String,
    val welcomeStatus: String,
    val sendStatus: String,
    val error: String,
    val errorCode: String,
    val phoneAuthorized: Boolean,
    val wechatAdded: Boolean,
    val phoneRelation: String,
    val progress: String,
    val canSend: Boolean,
    val advisorQrUrl: String,
    val sendAfter: String,
    val terminal: Boolean,
)
