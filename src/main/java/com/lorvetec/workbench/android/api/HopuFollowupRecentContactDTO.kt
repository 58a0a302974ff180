package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so a payload missing any key still deserializes.
 */
@Serializable
data class HopuFollowupRecentContactDTO(
    val id: String = "",
    val source: String = "",
    val contactedAt: String = "",
    val time: String = "",
    val date: String = "",
    val who: String = "",
    val text: String = "",
    val result: String = "",
) {
    // Non-empty text and result joined; when both are empty, a fallback label chosen by source.
    val line: String
        get() = listOf(text, result)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
            .ifEmpty {
                // Exact, case-sensitive match; any other source, including an empty one, gets the
                // second label.
                if (source == "linkedcare") "历史随访" else "发过一条消息"
            }
}
