/*
 * Serializable candidate record holding a name, creation-time string and WeChat-added flag.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssessmentPhoneCandidateDTO(
    val name: String,
    val createdAt: String,
    val wechatAdded: Boolean
)
