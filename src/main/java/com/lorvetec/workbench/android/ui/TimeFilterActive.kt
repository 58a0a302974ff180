/*
 * A Boolean callback that stores whether the time filter is active in the shared state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class TimeFilterActive(private val isTimeFilterActive: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(isActive: Boolean) {
        isTimeFilterActive.value = isActive
    }

}
