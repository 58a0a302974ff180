/*
 * Stores the chosen time window and also sets the filter active, so picking any window always
 * turns time filtering on.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class TimeWindowChange(
    private val timeWindow: MutableState<String>,
    private val isTimeFilterActive: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(window: String) {
        timeWindow.value = window
        isTimeFilterActive.value = true
    }

}
