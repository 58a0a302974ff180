/*
 * Serializable numeric metric; tone and caption default to null when JSON omits them.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuProfileFactMetricDTO(
    val value: Double,
    val kind: String,
    val tone: String? = null,
    val caption: String? = null
)
