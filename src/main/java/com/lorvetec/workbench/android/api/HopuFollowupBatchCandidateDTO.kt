/*
 * Serializable row for one batch follow-up candidate whose defaults let absent fields decode, with
 * two computed display strings.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** 批量跟进：单行候选。 */
@Serializable
data class HopuFollowupBatchCandidateDTO(
    val itemId: String,
    val patientName: String = "",
    val projectName: String = "",
    val round: Int = 1,
    val channelGroup: String = "wecom",
    val sendTargetKind: String = "",
    val reasonTitle: String = "",
    val riskTier: String = "",
    val riskReason: String = "",
) {
    /**
     * Falls back from reasonTitle to project plus round, e.g. project "A", round 2 gives "A · 第 2
     * 次"; blank project yields empty.
     */
    val reasonLine: String
        get() = reasonTitle.ifEmpty {
            if (projectName.isEmpty()) "" else "$projectName · 第 $round 次"
        }

    /**
     * Only "group" gets the service-group label; any other kind, including empty, gets the plain
     * label.
     */
    val channelLabel: String
        get() = when (sendTargetKind) {
            "group" -> "企微服务群"
            else -> "企微"
        }
}
