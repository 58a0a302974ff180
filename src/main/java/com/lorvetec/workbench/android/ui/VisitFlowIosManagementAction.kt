/*
 * Lists the visit-flow management actions cancel, restart and delete, each carrying its own
 * confirmation title and explanatory message text.
 */
package com.lorvetec.workbench.android.ui

internal enum class VisitFlowIosManagementAction(val title: String, val message: String) {
    Cancel(
        title = "确认取消流程",
        message = "取消后该流程会标记为已取消，关联就诊任务会从负责人待办里隐藏。"
    ),
    Restart(
        title = "确认启动流程",
        message = "启动后流程会回到取消前的位置继续，关联就诊任务会重新出现在负责人待办里。"
    ),
    Delete(
        title = "确认删除流程",
        message = "删除后该流程和关联就诊任务将不可恢复。"
    )
}
