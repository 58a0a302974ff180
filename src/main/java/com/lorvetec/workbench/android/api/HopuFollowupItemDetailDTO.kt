/*
 * Holds one follow-up item's details as decoded from JSON, and derives the booleans and labels a
 * screen needs from its raw fields. Most derived flags combine the same few fields: the status
 * text, whether sentAt is empty, and the reminder and internal flags. Draft handling uses a
 * private gate (openToHandwrite) that both needsHandwrite and isDraftWriting require, and
 * tooEarlyToSend excludes both of them. Bundle properties turn bundleRole, bundleNote, bundleSize
 * and bundleWith into a head count and a send-button label. The feedback lookups all read
 * feedbackCatalog by channel key.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every constructor parameter except itemId has a default, so kotlinx.serialization fills any
 * other missing JSON field from its default; a payload without itemId fails to decode.
 */
@Serializable
data class HopuFollowupItemDetailDTO(
    val opportunity: HopuFollowupValueOpportunityDTO? = null,
    val itemId: String,
    val patientId: String = "",
    val patientName: String = "",
    val gender: String = "",
    val age: String = "",
    val projectName: String = "",
    val typeName: String = "回访计划",
    val round: Int = 1,
    val roundLabel: String = "",
    val subtitle: String = "",
    val reminder: Boolean = false,
    val internal: Boolean = false,
    val maxAttempts: Int = 3,
    val context: Map<String, String> = emptyMap(),
    val visitDate: String = "",
    val doctorName: String = "",
    val treatments: List<String> = emptyList(),
    val channelGroup: String = "other",
    val sendTargetKind: String = "",
    val sendTargetLabel: String = "",
    val draftTitle: String = "",
    val expired: Boolean = false,
    val tooEarly: Boolean = false,
    val dueText: String = "",
    val sendable: Boolean = true,
    val overdueDays: Int = 0,
    val status: String = "pending",
    val attempt: Int = 1,
    val sentAt: String = "",
    val message: String = "",
    val feedbackLabel: String = "",
    val feedbackNote: String = "",
    val rejected: Boolean = false,
    val rejectLabel: String = "",
    val rejectNote: String = "",
    val rejectedBy: String = "",
    val rejectedAt: String = "",
    val phone: String = "",
    val channels: List<String> = emptyList(),
    val feedbackCatalog: Map<String, List<HopuFollowupFeedbackGroupDTO>> = emptyMap(),
    val wecomDeliveredAt: String = "",
    val autoCompleted: Boolean = false,
    val decisionReason: String = "",
    val patientSummary: HopuFollowupPatientSummaryDTO = HopuFollowupPatientSummaryDTO(),
    val classKey: String = "",
    val reasonTitle: String = "",
    val draftSource: String = "",
    val draftSourceLabel: String = "",
    val draftPending: Boolean = false,
    val riskTier: String = "",
    val riskReason: String = "",
    val sendMode: String = "",
    val halted: Boolean = false,
    val withdrawn: Boolean = false,
    val withdrawnReason: String = "",
    val overnightCancelled: Boolean = false,
    val crossLineHint: String = "",
    val bundleRole: String = "",
    val bundleSize: Int = 0,
    val bundleNote: String = "",
    val bundleHeadName: String = "",
    val bundleWith: List<String> = emptyList(),
    val sendHint: String = "",
    val why: HopuFollowupCareWhyDTO? = null,
    val draft: HopuFollowupCareDraftDTO? = null,
    val recentContacts: List<HopuFollowupRecentContactDTO> = emptyList(),
    val recentContactsTotal: Int? = null,
    val recentContactsSnapshot: String = "",
    val rejectReasons: List<HopuFollowupRejectReasonDTO> = emptyList(),
    val skipped: HopuFollowupSkippedBasisDTO? = null,
) {
    // Only the exact status text "done" counts, and many other flags below test !isDone.
    val isDone: Boolean get() = status == "done"
    // Either the rejected flag or a "rejected" status is enough, so the two fields do not have to
    // agree.
    val isRejected: Boolean get() = rejected || status == "rejected"

    // Builds its text from rejectedBy and rejectedAt through followupRejectedWho, which is defined
    // outside this class.
    val rejectedWhoText: String
        get() = followupRejectedWho(rejectedBy, rejectedAt)
    // The note wins whenever it is non-empty. Otherwise the label is used, and that can also be
    // empty.
    val rejectedReasonText: String
        get() = if (rejectNote.isEmpty()) rejectLabel else rejectNote

    /** 照护项：classKey 非空。 */
    val isCare: Boolean
        get() = classKey.isNotEmpty()

    /** 决策为不联系：有跳过依据，且既非提醒也非内部。 */
    val isNoDraft: Boolean
        get() = skipped != null && !reminder && !internal

    /** 待手动联系：非企业微信渠道，且非内部。 */
    val isManualContact: Boolean
        get() = channelGroup != "wecom" && !internal

    /** 需要电话参考：有草稿标题，且非提醒、非内部。 */
    val isPhoneReference: Boolean
        get() = draftTitle.isNotEmpty() && !reminder && !internal

    /** 夜间取消，且尚未发送、未完成。 */
    val isOvernightCancelled: Boolean
        get() = overnightCancelled && sentAt.isEmpty() && !isDone

    /** 照护项可对草稿操作：未完成、未拒绝、未发送、未过期。 */
    val canActOnDraft: Boolean
        get() = isCare && !isDone && !isRejected && sentAt.isEmpty() && !expired

    /** 已由系统自动完成：标记为自动完成且有企业微信送达时间。 */
    val isAutoCompleted: Boolean
        get() = autoCompleted && wecomDeliveredAt.isNotEmpty()

    /** 发送目标是群。 */
    val isGroupTarget: Boolean
        get() = sendTargetKind == "group"

    /** 还没到时点，且尚未发送、未完成。 */
    val isTooEarly: Boolean
        get() = tooEarly && sentAt.isEmpty() && !isDone

    /** 企业微信通道已发送、尚未完成。 */
    val awaitingWeComSend: Boolean
        get() = channelGroup == "wecom" && sentAt.isNotEmpty() && !isDone

    /** 未完成、未发送、不可发送，且既不需手写也不在起草中。 */
    val tooEarlyToSend: Boolean
        get() = !isDone && sentAt.isEmpty() && !sendable && !needsHandwrite && !isDraftWriting

    /** 无草稿来源（draftSource 为 "none"），需用户手写。 */
    val needsHandwrite: Boolean
        get() = draftSource == "none" && openToHandwrite

    /** 草稿生成中。 */
    val isDraftWriting: Boolean
        get() = draftPending && openToHandwrite

    // Checks the raw tooEarly flag rather than isTooEarly. A withdrawn, sent, done or too-early
    // item is never reported as needing handwriting or as drafting.
    private val openToHandwrite: Boolean
        get() = !isDone && sentAt.isEmpty() && !withdrawn && !tooEarly

    // ── 合并批 ──
    /** 本条是合并批的头（有 bundleNote）。 */
    val isBundleHead: Boolean
        get() = bundleRole == "head" && bundleNote.isNotEmpty()

    /** 本条是合并批的跟批（有 bundleNote）。 */
    val isBundleFollower: Boolean
        get() = bundleRole == "follower" && bundleNote.isNotEmpty()

    /** 跟批，尚未发送、未完成。 */
    val waitsForBundleHead: Boolean
        get() = isBundleFollower && !isDone && sentAt.isEmpty()

    /** 合并人数：优先 [bundleSize]；未给时退到 1+bundleWith；不足 2 人时为 null。 */
    val bundleHeadCount: Int?
        get() {
            // A non-head gives null, so weComSendLabel falls back to "发送消息".
            if (!isBundleHead) return null
            // With bundleSize 4 the count is 4, whatever bundleWith holds. With bundleSize 0 and
            // two names in bundleWith, the count is 1 + 2 = 3.
            val n = if (bundleSize > 0) bundleSize else (1 + bundleWith.size)
            // A count of 1 or less, for example bundleSize 0 with an empty bundleWith, gives null,
            // so no merged-send label is shown.
            return if (n > 1) n else null
        }

    /** 发送按钮文案：有合并人数时显示"合并发送（N）"，否则"发送消息"。 */
    val weComSendLabel: String
        get() = bundleHeadCount?.let { "合并发送（$it）" } ?: "发送消息"

    // An unknown channel key gives an empty list instead of null.
    fun groupsFor(channel: String): List<HopuFollowupFeedbackGroupDTO> =
        feedbackCatalog[channel].orEmpty()

    // The isNotEmpty check is needed because all on an empty list is true. A channel with no
    // groups therefore counts as not inline.
    fun isInlineFor(channel: String): Boolean =
        groupsFor(channel).let { it.isNotEmpty() && it.all { g -> g.inline } }

    // Keeps group order and pairs each option with its own group. For example, groups with 2 and 3
    // options give 5 pairs, and the first 2 point to the first group.
    fun flatOptionsFor(channel: String): List<Pair<HopuFollowupFeedbackOptionDTO, HopuFollowupFeedbackGroupDTO>> =
        groupsFor(channel).flatMap { group -> group.options.map { it to group } }
}
