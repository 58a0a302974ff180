/*
 * Carries a serializable record holding a required choice string and six optional text fields.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only choice must be present, and any missing optional field becomes null.
 */
@Serializable
data class HopuNextVisitFeedbackDTO(
    val choice: String,
    val category: String? = null,
    val categoryLabel: String? = null,
    val intervalCode: String? = null,
    val customDate: String? = null,
    val reasonCode: String? = null,
    val note: String? = null,
)
