/*
 * Three top-level task tabs, each with a title and an icon id from IosSymbols.
 */
package com.lorvetec.workbench.android.ui

/** 待处理 / 任务旅程 / 已完成。 */
enum class TaskTab(val title: String, val icon: Int) {
    Today("待处理", IosSymbols.ClockBadgeExclamation),
    Journey("任务旅程", IosSymbols.MapFill),
    Completed("已完成", IosSymbols.CheckCircle),
}
