/*
 * Carries the decoded result of one follow-up feedback and maps its outcome code to a short
 * message for the user.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Any outcome other than retry, exhausted or stop, including an empty one, gets a closing message
 * chosen by whether contacted is false.
 */
@Serializable
data class HopuFollowupFeedbackResultDTO(
    val itemId: String = "",
    val outcome: String = "",
    val attempt: Int = 1,
    val nextDueDate: String = "",
    val stoppedRounds: Int? = null,
    val contacted: Boolean? = null,
) {
    /** 反馈后按结果给出的一句话提示文案。 */
    val toastText: String
        get() = when (outcome) {
            "retry" -> "这一轮还没完，已排到 $nextDueDate 再跟一次"
            "exhausted" -> "联系 3 次没跟上，这条已关掉"
            "stop" -> "已记下，这个人以后不再跟了"
            else -> if (contacted == false) "这一轮收尾了，记的是「没联系上」" else "这一轮跟完了"
        }
}
