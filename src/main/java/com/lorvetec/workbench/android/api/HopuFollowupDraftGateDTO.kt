/*
 * Serializable gate result whose defaulted fields let absent keys decode.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupDraftGateDTO(
    val gate: Int = 0,
    val name: String = "",
    val passed: Boolean = false,
    val hits: List<String> = emptyList(),
) {
    /**
     * Drops one trailing 关 from name, then adds ✓ or ✕ by passed.
     */
    val shortText: String
        get() = "${name.removeSuffix("关")} ${if (passed) "✓" else "✕"}"
}
