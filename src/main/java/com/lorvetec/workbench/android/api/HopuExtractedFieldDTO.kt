/*
 * Serializable record of three required strings plus an optional evidence string, which decodes as
 * null when absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuExtractedFieldDTO(
    val id: String,
    val label: String,
    val value: String,
    val evidence: String? = null,
)
