/*
 * A serializable record for one follow-up board item, plus computed properties that turn its raw
 * status, send, draft and bundle fields into flags and display labels. Nearly every field has a
 * default, so a payload that leaves fields out still deserializes. The derived values build on
 * each other: blankDraftLabel drives blankDraftHint, and the shared openToHandwrite gate feeds
 * needsHandwrite and isDraftWriting, which in turn feed weComPrimaryLabel and tooEarlyToSend. No
 * getter caches anything; each read recomputes from the constructor fields.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** One item on the 随访 board. */
@Serializable
data class HopuFollowupBoardItemDTO(
    val itemId: String,
    val patientId: String,
    val patientName: String = "",
    val medicalRecordNo: String = "",
    val phoneTail: String = "",
    val gender: String = "",
    val age: String = "",
    val typeKey: String = "",
    val typeSubName: String = "",
    val typeName: String = "回访计划",
    val typeSubLabel: String = "",
    val typeTone: String = "primary",
    val projectKey: String = "",
    val projectName: String = "",
    val round: Int = 1,
    val roundLabel: String = "",
    val subtitle: String = "",
    val reminder: Boolean = false,
    val internal: Boolean = false,
    val maxAttempts: Int = 3,
    val context: Map<String, String> = emptyMap(),
    val visitDate: String = "",
    val doctorName: String = "",
    val phone: String = "",
    val treatments: List<String> = emptyList(),
    val channelGroup: String = "other",
    val sendTargetKind: String = "",
    val sendTargetLabel: String = "",
    val draftTitle: String = "",
    val expired: Boolean = false,
    val tooEarly: Boolean = false,
    val dueDate: String = "",
    val dueText: String = "",
    val sendable: Boolean = true,
    val overdueDays: Int = 0,
    val expireDays: Int = 0,
    val status: String = "pending",
    val attempt: Int = 1,
    val sentAt: String = "",
    val message: String = "",
    val feedbackCode: String = "",
    val feedbackChannel: String = "",
    val feedbackLabel: String = "",
    val feedbackNote: String = "",
    val rejected: Boolean = false,
    val rejectLabel: String = "",
    val rejectNote: String = "",
    val rejectedBy: String = "",
    val rejectedAt: String = "",
    val classKey: String = "",
    val reasonTitle: String = "",
    val draftSource: String = "",
    val draftSourceLabel: String = "",
    val draftPending: Boolean = false,
    val riskTier: String = "",
    val riskReason: String = "",
    val evidenceCount: Int = 0,
    val windowLatestText: String = "",
    val sendMode: String = "",
    val halted: Boolean = false,
    val withdrawn: Boolean = false,
    val withdrawnReason: String = "",
    val overnightCancelled: Boolean = false,
    val crossLineHint: String = "",
    val bundleId: String = "",
    val bundleRole: String = "",
    val bundleSize: Int = 0,
    val bundleNote: String = "",
    val bundleHeadName: String = "",
    val bundleWith: List<String> = emptyList(),
) {
    val isDone: Boolean get() = status == "done"
    // Either the boolean flag or a "rejected" status is enough on its own to mark the item
    // rejected.
    val isRejected: Boolean get() = rejected || status == "rejected"
    // Formatting is delegated to followupRejectedWho, which receives the raw rejectedBy and
    // rejectedAt strings.
    val rejectedWhoText: String get() = followupRejectedWho(rejectedBy, rejectedAt)
    // The free-text note wins over the label; if both are empty the result is empty.
    val rejectedReasonText: String
        get() = if (rejectNote.isNotEmpty()) rejectNote else rejectLabel
    val isWeCom: Boolean get() = channelGroup == "wecom"
    val isCare: Boolean get() = classKey.isNotEmpty()
    val needsReview: Boolean get() = sendMode == "review"
    // The overnight flag only counts while nothing has been sent and the item is not done, so once
    // sentAt is set the flag is ignored.
    val isOvernightCancelled: Boolean get() = overnightCancelled && sentAt.isEmpty() && !isDone
    // reasonTitle takes priority; otherwise projectName "X" with round 2 gives "X · 第 2 次", and an
    // empty projectName gives "".
    val reasonLine: String
        get() = reasonTitle.ifEmpty { if (projectName.isEmpty()) "" else "$projectName · 第 $round 次" }
    val draftChipText: String get() = if (draftTitle.isEmpty()) "有文案" else "电话参考"
    val draftFooter: String
        get() {
            // Only care items (non-empty classKey) that have a source label get a footer: label
            // "L" with evidenceCount 3 gives "L · 依据 3 条", and with 0 it gives just "L".
            if (!isCare || draftSourceLabel.isEmpty()) return ""
            val bits = mutableListOf(draftSourceLabel)
            if (evidenceCount > 0) bits.add("依据 $evidenceCount 条")
            return bits.joinToString(" · ")
        }
    val blankDraftLabel: String?
        get() {
            // Closed, reminder, internal, sent or withdrawn items and items that already have a
            // message never get a blank label. Bundle followers are checked before draftSource, so
            // they get only "合并", and only when they have a note.
            if (!isCare || reminder || internal || isDone || sentAt.isNotEmpty() || withdrawn) return null
            if (message.isNotEmpty()) return null
            if (isBundleFollower) return if (bundleNote.isNotEmpty()) "合并" else null
            return when (draftSource) {
                "none" -> "无文案"
                "pending" -> "在写稿"
                else -> null
            }
        }
    // This matches on the exact label strings from blankDraftLabel, so any change to those
    // literals must be made here too.
    val blankDraftHint: String
        get() = when (blankDraftLabel) {
            "合并" -> bundleNote
            "在写稿" -> "写好了自动换上"
            "无文案" -> if (isWeCom && needsHandwrite) "AI 没写出来，点「先写内容」自己写一条" else ""
            else -> ""
        }
    val isBundleFollower: Boolean get() = bundleRole == "follower"
    val bundleHeadCaption: String get() = if (bundleRole == "head") bundleNote else ""
    // A head with bundleSize 3 gives "（3）". A size of 1 or a non-head role gives "", which below
    // selects the plain send label.
    private val bundleCount: String
        get() = if (bundleRole == "head" && bundleSize > 1) "（$bundleSize）" else ""
    val weComPrimaryLabel: String
        get() = when {
            withdrawn -> "已撤下"
            awaitingWeComSend -> "填写反馈"
            isBundleFollower -> "随上一条一起发"
            needsHandwrite -> "先写内容"
            isDraftWriting -> "AI 在写稿"
            needsReview -> "看稿再发$bundleCount"
            bundleCount.isEmpty() -> "发送消息"
            else -> "合并发送$bundleCount"
        }
    // This gate is shared by needsHandwrite and isDraftWriting, so both are false for finished,
    // sent, withdrawn, too-early or follower items.
    private val openToHandwrite: Boolean
        get() = !isDone && sentAt.isEmpty() && !withdrawn && !tooEarly && !isBundleFollower
    val needsHandwrite: Boolean get() = draftSource == "none" && openToHandwrite
    val isDraftWriting: Boolean get() = draftSource == "pending" && openToHandwrite
    val isTooEarly: Boolean get() = tooEarly && sentAt.isEmpty() && !isDone
    // True in the window after sentAt is set but before status becomes "done".
    val awaitingWeComSend: Boolean get() = isWeCom && sentAt.isNotEmpty() && !isDone
    // Excluding the draft states keeps tooEarlyToSend from overlapping with the handwrite and
    // writing cases.
    val tooEarlyToSend: Boolean
        get() = !isDone && sentAt.isEmpty() && !sendable && !needsHandwrite && !isDraftWriting
    val isGroupTarget: Boolean get() = sendTargetKind == "group"
}
