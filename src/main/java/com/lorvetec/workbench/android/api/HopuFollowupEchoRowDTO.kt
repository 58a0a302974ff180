/*
 * Decodes one sent follow-up row, with every field defaulting to empty, and derives a display
 * subtitle.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupEchoRowDTO(
    val itemId: String = "",
    val patientId: String = "",
    val patientName: String = "",
    val sentOn: String = "",
    val sentText: String = "",
    val projectName: String = "",
    val triggerKey: String = "",
) {
    /**
     * Uses sentOn when sentText is blank; only a blank projectName gets dropped, since the second
     * part always contains 发出.
     */
    val subtitle: String
        get() = listOf(
            projectName,
            "${if (sentText.isBlank()) sentOn else sentText} 发出",
        ).filter { it.isNotBlank() }.joinToString(" · ")
}
