/*
 * Maps each recording processing state to the string the API uses.
 */
package com.lorvetec.workbench.android.api

enum class RecordingState(val apiValue: String) {
    Transcribing("转写中"),
    PendingClaim("待认领"),
    Analyzing("分析中"),
    NoText("无文字"),
    Archived("已归档"),
    Failed("处理失败"),
    Rebinding("重绑中"),
    RebindFailed("重绑失败"),
    Voided("已作废"),
}
