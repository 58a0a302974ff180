/*
 * A text button that only ever sets the caller's confirmNoIssue flag to true; resetting it is left
 * to whoever owns that state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 标记为确认没有问题 */
@Composable
internal fun ConfirmNoIssueAction(
    confirmNoIssue: MutableState<kotlin.Boolean>,
) {
    TextButton(onClick = { confirmNoIssue.value = true }) {
        Text("这张没有问题")
    }
}
