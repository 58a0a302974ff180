/*
 * Two entry modes for task completion feedback, each carrying its display title.
 */
package com.lorvetec.workbench.android.ui

/**
 * 任务完成反馈录入方式：文字或语音。
 */
enum class TaskCompletionFeedbackMode(val title: String) {
    Text("文字"),
    Voice("语音"),
}
