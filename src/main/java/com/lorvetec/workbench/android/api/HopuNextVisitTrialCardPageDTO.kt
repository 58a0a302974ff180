/*
 * Serializable page of card records; total is read as given, not computed from the items list.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuNextVisitTrialCardPageDTO(
    val items: List<HopuNextVisitTrialCardDTO>,
    val total: Int,
)
