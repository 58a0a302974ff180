/*
 * One selectable filter option with a key, label and optional count.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupConsultantOptionDTO(
    val key: String = "",
    val label: String = "",
    val count: Int? = null
) {
    /**
     * Appends the count in full-width parentheses: label "A" with count 3 gives "A（3）"; a null
     * count leaves just "A".
     */
    val displayLabel: String
        get() = listOfNotNull(label, count?.let { "（$it）" }).joinToString(separator = "")
}
