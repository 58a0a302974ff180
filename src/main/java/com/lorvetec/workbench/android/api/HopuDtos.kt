/*
 * Builds the Chinese display strings for follow-up screens from raw fields. Each helper is
 * independent, and unparseable or unknown input falls back to the raw value, an empty string or a
 * bracketed number.
 */
package com.lorvetec.workbench.android.api

/**
 * Empty parts are dropped, so an empty `by` gives only the time, with no leading separator.
 */
fun followupRejectedWho(by: String, at: String): String {
    return listOf(by, followupRejectedMinute(at)).filter { it.isNotEmpty() }.joinToString(" · ")
}

fun followupRejectedMinute(value: String): String {
    // Only the exact "yyyy-MM-dd HH:mm" shape is reformatted and anything else is returned
    // unchanged. The year is discarded, and toInt strips leading zeros, so month "03" prints as 3.
    val match = Regex("""^\d{4}-(\d{2})-(\d{2}) (\d{2}:\d{2})$""").matchEntire(value) ?: return value
    val month = match.groupValues[1].toInt()
    val day = match.groupValues[2].toInt()
    return "${month}月${day}日 ${match.groupValues[3]}"
}

fun followupTierLabel(tier: String): String = when (tier) {
    "red" -> "红"
    "yellow" -> "黄"
    "green" -> "绿"
    else -> ""
}

fun followupCircled(number: Int): String {
    val symbols = listOf("①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "⑩", "⑪", "⑫", "⑬", "⑭", "⑮")
    // 1 to 15 map to circled digits, while 0, negatives or 16 fall back to "(16)".
    return symbols.getOrNull(number - 1) ?: "($number)"
}

fun followupBatchSkipLine(rows: List<HopuFollowupBatchSkipDTO>): String {
    // LinkedHashMap keeps reasons in first-seen order, and the count covers every row, not the
    // number of groups.
    val groups = LinkedHashMap<String, MutableList<String>>()
    rows.forEach { row -> groups.getOrPut(row.reason) { mutableListOf() }.add(row.patientName) }
    val parts = groups.map { (reason, names) ->
        "${names.joinToString("、")} $reason"
    }
    return "另有 ${rows.size} 位这次不会发：${parts.joinToString("；")}。"
}

/** 就诊流任务的录音段 */
fun visitFlowTaskRecordingPayload(
    transcriptText: String,
    durationSeconds: Int,
    recordedAt: String,
    nextNodeDecision: String?,
    consultationCompletionResult: String?,
    recordingId: String,
    linkOnly: Boolean,
): HopuVisitFlowRecordingPayload =
    HopuVisitFlowRecordingPayload(
        transcriptText,
        durationSeconds,
        recordedAt,
        "",
        "",
        nextNodeDecision,
        consultationCompletionResult,
        recordingId,
        linkOnly,
    )
