/*
 * Hides the source sheet by setting the shared flag to false when invoked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

/** 关闭底部弹层 */
private class CloseSourceSheetAction(
    private val showSourceSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourceSheet.value = false
    }
}
