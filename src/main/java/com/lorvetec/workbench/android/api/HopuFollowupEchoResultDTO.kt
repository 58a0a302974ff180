/*
 * Decodes one echo result, pairing an item ID and answer with a reminder ID, each empty when
 * absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupEchoResultDTO(
    val itemId: String = "",
    val answer: String = "",
    val internalReminderId: String = "",
)
