/*
 * Shows the month header as a lazy list item, reading the current board value and wiring month
 * selection and the two open actions to the given state holders.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvetec.workbench.android.api.HopuMonthlyBoardDTO

@Composable
internal fun LazyItemScope.TaskBoardMonthlyContentItem(
    board: MutableState<HopuMonthlyBoardDTO?>,
    month: MutableState<String>,
    showThresholds: MutableState<Boolean>,
    showConsultationLeave: MutableState<Boolean>,
) {
    // Each callback is wrapped in remember with no keys, so the same instance survives
    // recomposition and keeps the state object passed at first composition.
    MonthHeader(
        board = board.value,
        onSelectMonth = remember { MonthSelectionChanged(month) },
        onOpenThresholds = remember { ShowThresholdsAction(showThresholds) },
        onOpenConsultationLeave = remember { ShowConsultationLeaveAction(showConsultationLeave) },
    )
}
