/*
 * Serializable holder for three cancel-related rates; each rate is null when its JSON key is
 * absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupCancelRateDTO(
    val first: Double? = null,
    val revisit: Double? = null,
    val noShow: Double? = null,
)
