/*
 * Carries one next-visit guidance record for kotlinx.serialization; any field other than
 * suggestion and canEdit defaults to null when it is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Decoding throws if suggestion or canEdit is missing, because neither has a default.
 */
@Serializable
data class HopuNextVisitGuideDTO(
    val appointmentProject: String? = null,
    val suggestion: String,
    val referenceSpeech: String? = null,
    val category: String? = null,
    val categoryLabel: String? = null,
    val reason: String? = null,
    val review: String? = null,
    val lastVisitDate: String? = null,
    val lastVisitProject: String? = null,
    val lastVisitUnbooked: Boolean? = null,
    val canEdit: Boolean
)
