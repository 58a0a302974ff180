/*
 * A serializable home-care note; missing keys decode to empty text and non-urgent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuChairsideHomeCareDTO(
    val title: String = "",
    val body: String = "",
    val urgent: Boolean = false,
)
