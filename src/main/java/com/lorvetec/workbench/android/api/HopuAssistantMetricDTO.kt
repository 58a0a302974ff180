package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * One figure on an assistant confirmation or result card, e.g. label "待办" with value "3".
 * Every field may be absent.
 */
@Serializable
data class HopuAssistantMetricDTO(
    val label: String? = null,
    val value: String? = null,
    val unit: String? = null,
    val tone: String? = null,
)
