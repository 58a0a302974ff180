/*
 * Single-argument callback that hands each newly chosen month string, with the held month state,
 * to setMonthState.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class MonthSelectionChanged(
    private val month: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(next: String) {
        setMonthState(month, next)
    }
}
