/*
 * Adds start and end date fields to the caller's column, and both are always enabled. Each edit
 * writes a new copy of draft through its own setter, which changes only that bound.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 调代班筛选中的日期范围区块内容。 */
@Composable
internal fun ColumnScope.SubstitutionDateFields(draft: MutableState<SubstitutionFilters>) {
    PairingDateField(
        label = "开始日期",
        value = draft.value.dateFrom,
        enabled = true,
        onChange = { setSubstitutionDateFrom(draft, it) },
    )
    PairingDateField(
        label = "结束日期",
        value = draft.value.dateTo,
        enabled = true,
        onChange = { setSubstitutionDateTo(draft, it) },
    )
}
