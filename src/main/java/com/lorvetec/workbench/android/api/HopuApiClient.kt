package com.lorvetec.workbench.android.api

import java.net.URLEncoder

internal fun assistantOperationRetryDelaySeconds(statusCode: Int, retryAfterHeader: String?, attempt: Int): Long? {
    if (statusCode != 409 || attempt >= 7) return null
    // Missing or non-numeric Retry-After yields null (no retry); 120 becomes 60.
    return retryAfterHeader?.toLongOrNull()?.coerceIn(0, 60)
}

internal fun followupKeywordQuery(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // URLEncoder turns spaces into '+', so they are rewritten as %20.
    return "keyword=${URLEncoder.encode(trimmed, "UTF-8").replace("+", "%20")}"
}
