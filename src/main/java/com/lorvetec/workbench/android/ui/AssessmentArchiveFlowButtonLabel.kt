/*
 * Provides a row-scoped button label; reading busy.value during composition makes the text
 * recompose whenever the shared busy flag changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 重新生成二维码按钮的文字：busy 时显示"正在生成…"，否则"重新生成二维码"。 */
@Composable
fun RowScope.AssessmentArchiveFlowButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "正在生成…" else "重新生成二维码")
}
