/*
 * Serializable result with item id, status and a restored-round count; absent fields fall back to
 * their defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupReopenResultDTO(
    val itemId: String = "",
    val status: String = "",
    val restoredRounds: Int = 0,
) {
    /**
     * Mentions the restored count only when restoredRounds is positive, so zero or negative values
     * give the plain message.
     */
    val toastText: String
        get() = if (restoredRounds > 0) {
            "这一轮已重新打开，后面 ${restoredRounds} 次回访也回来了"
        } else {
            "这一轮已重新打开"
        }
}
