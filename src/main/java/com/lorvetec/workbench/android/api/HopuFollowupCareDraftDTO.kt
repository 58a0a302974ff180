/*
 * Holds a serializable care-draft result whose fields all have defaults, so absent JSON keys
 * decode to empty values and an attempt of 1. The computed gateSummary builds text for a card.
 * Template drafts get one sentence with an optional reason. Other drafts get a pass-count header,
 * one line per failed gate that has hits, and an optional risk-tier reason line, all joined by
 * newlines.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * 关怀草稿结果：生成来源、风险分层、正文、证据与检查结果。
 *
 * - `source == "template"` 时为模板路径；`source == "ai"` 或 `"ai_light"` 时为 AI 路径。
 */
@Serializable
data class HopuFollowupCareDraftDTO(
    val source: String = "",
    val sourceLabel: String = "",
    val riskTier: String = "",
    val riskReason: String = "",
    /** 最终文案 */
    val content: String = "",
    val sentences: List<HopuFollowupDraftSentenceDTO> = emptyList(),
    val segments: List<HopuFollowupDraftSegmentDTO> = emptyList(),
    val evidence: List<HopuFollowupDraftEvidenceDTO> = emptyList(),
    /** 检查项结果 */
    val gates: List<HopuFollowupDraftGateDTO> = emptyList(),
    /** 生成尝试次数（默认 1，大于 1 表示重写过） */
    val attempt: Int = 1,
    /** 走模板路径时附的原因 */
    val fallbackReason: String = "",
) {
    val isTemplate: Boolean get() = source == "template"
    /**
     * Any other source, including empty, is neither template nor AI.
     */
    val isAi: Boolean get() = source == "ai" || source == "ai_light"

    /** 检查结果摘要（供卡片展示） */
    val gateSummary: String
        get() {
            if (isTemplate) {
                return "用的是模板：今天这条定稿文案，没有经过 AI 改写" +
                    if (fallbackReason.isNotEmpty()) "。原因：$fallbackReason" else ""
            }
            // A non-template draft with no gates yields an empty summary, which also drops the
            // tier line.
            if (gates.isEmpty()) return ""
            val passed = gates.count { it.passed }
            // For example, 2 of 3 gates passed with attempt 2 gives "过了 2/3 道检查：", then each
            // shortText, then the rewrite note.
            val head = "过了 ${passed}/${gates.size} 道检查：${gates.joinToString(" ") { it.shortText }}" +
                if (attempt > 1) " · 重写过一次才过" else ""
            val lines = mutableListOf(head)
            // Failed gates with empty hits add no line.
            gates.filter { !it.passed && it.hits.isNotEmpty() }.forEach { gate ->
                lines += "${gate.name}没过：${gate.hits.joinToString("；")}"
            }
            val tier = followupTierLabel(riskTier)
            // The tier line needs both a non-empty label and a non-empty reason.
            if (tier.isNotEmpty() && riskReason.isNotEmpty()) {
                lines += "${tier}色的原因：$riskReason"
            }
            return lines.joinToString("\n")
        }
}
