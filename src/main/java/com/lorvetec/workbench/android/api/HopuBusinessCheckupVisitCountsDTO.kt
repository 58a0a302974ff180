/*
 * Serializable visit counts; each field missing from the input decodes as 0.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupVisitCountsDTO(
    val total: Int = 0,
    val first: Int = 0,
    val revisit: Int = 0
)
