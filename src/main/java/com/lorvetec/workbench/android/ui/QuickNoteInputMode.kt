/*
 * Voice and text input modes, each with a title and accessibility key.
 */
package com.lorvetec.workbench.android.ui

enum class QuickNoteInputMode(
    val title: String,
    val accessibilityKey: String,
) {
    Voice("语音输入", "voice"),
    Text("文字输入", "text"),
}
