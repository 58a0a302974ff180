/*
 * Builds a Row-scoped label lambda whose text switches to a submitting message while the binding
 * request is pending.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun submitBindingLabel(isSubmittingBinding: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { Text(if (isSubmittingBinding.value) "提交中…" else "创建患者并认领") }
