/*
 * Derives a report's progress step and maps it to filter labels, action titles, step captions and
 * sort ranks, plus feedback text for send statuses.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

/** 口腔检查列表的进度、筛选选项及操作与发送提示文案。 */
object AssessmentListRules {
    val progressOptions = listOf("" to "全部", "unarchived" to "未建档", "archived" to "已建档未加企微", "wecom_added" to "已加企微", "sent" to "已发送")
    val stageOptions = listOf("" to "全部", "primary" to "6岁以下", "mixed" to "6–12岁", "permanent" to "13岁以上")
    val datePresetOptions = listOf("今天", "近7天", "近30天", "自定义")

    /**
     * A server-supplied progress wins. Otherwise phone authorization and the WeCom flag pick
     * unarchived, archived or wecom_added, never sent.
     */
    fun progress(report: HopuOralAssessmentDTO): String =
        report.progress ?: if (report.phoneAuthorized != true) "unarchived" else if (report.wechatAdded == true) "wecom_added" else "archived"

    fun actionTitle(progress: String): String? = when (progress) {
        "unarchived" -> "完成建档"
        "archived" -> "企微二维码"
        "wecom_added" -> "重发报告"
        else -> null
    }

    fun sendFeedback(status: String): String? = when (status) {
        "pending_review" -> "发送任务已创建，等待审核。"
        "queued" -> "报告已排队，系统将安排发送。"
        "sent" -> "报告已发送。"
        "pending_member_confirmation" -> "发送任务已创建，请在企业微信「客户群发」中确认发送。"
        "dispatching" -> "正在提交企微发送任务，请稍候。"
        else -> null
    }

    fun steps(progress: String) = listOf("建档", "加企微", if (progress == "sent") "已发送" else "待发送")

    /**
     * Unknown or empty progress ranks 0, the same as unarchived.
     */
    fun rank(progress: String) = mapOf("unarchived" to 0, "archived" to 1, "wecom_added" to 2, "sent" to 3)[progress] ?: 0

    /**
     * Null flags count as false and a null patient id as empty, so a change from null to false is
     * not a change.
     */
    fun patientStateChanged(before: HopuOralAssessmentDTO, after: HopuOralAssessmentDTO): Boolean =
        before.patientId.orEmpty() != after.patientId.orEmpty() ||
            before.phoneAuthorized == true != (after.phoneAuthorized == true) ||
            before.wechatAdded == true != (after.wechatAdded == true)
}
