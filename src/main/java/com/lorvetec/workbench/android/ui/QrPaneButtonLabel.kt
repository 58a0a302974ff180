/*
 * Reads sending.value during composition, so the label recomposes whenever that state flips.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 提交中显示进度文案，否则显示「用企微补发」
@Composable
internal fun RowScope.QrPaneButtonLabel(sending: MutableState<Boolean>) {
    Text(if (sending.value) "正在提交…" else "用企微补发")
}
