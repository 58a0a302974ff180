/*
 * Renders the start and end date fields of a temporary substitution editor, each bound to its own
 * text state through a null-ignoring change action, followed by a warning note.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.TemporarySubstitutionDateSection(
    startDate: MutableState<String>,
    endDate: MutableState<String>,
) {
    PairingDateField(
        "开始日期",
        startDate.value,
        false,
        startDate.StartDateChangeAction(),
    )
    PairingDateField(
        "结束日期",
        endDate.value,
        false,
        endDate.EndDateChangeAction(),
    )
    // Small gray note saying that saving hands the nurse's waiting and in-progress tasks in the
    // range to the substitute, while completed tasks stay unchanged.
    Text(
        "保存后，日期范围内由该护士负责的等待中和进行中护助任务将立即转给替班护士；已完成任务不会修改。",
        color = hopuWarmGray,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}
