/*
 * Serializable answer and label strings, each defaulting to empty when missing from decoded input.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupEchoAnswerDTO(
    val answer: String = "",
    val label: String = "",
)
