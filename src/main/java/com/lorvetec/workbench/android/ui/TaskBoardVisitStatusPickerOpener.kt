/*
 * A no-argument callback that sets the shared status-picker visibility state to true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

// 打开状态筛选弹窗
internal class TaskBoardVisitStatusPickerOpener(
    private val statusPickerVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setStatusPickerVisible(statusPickerVisible, true)
    }
}
