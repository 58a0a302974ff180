/*
 * Maps each visit flow status filter to the status value sent to the API and to the message shown
 * when its list is empty.
 */
package com.lorvetec.workbench.android.ui

enum class VisitFlowStatusFilterAndroid(
    val apiValue: String?,
    val emptyText: String,
) {
    All(null, "当前日期暂无就诊流程"),
    InProgress("in_progress", "当前日期暂无进行中的就诊流程"),
    Completed("completed", "当前日期暂无已完成的就诊流程"),
    Cancelled("cancelled", "当前日期暂无已取消的就诊流程"),
    ;

    /**
     * Falls back to "all" when apiValue is null, so every entry, All included, has a non-null key.
     */
    val tagKey: String
        get() = apiValue ?: "all"
}
