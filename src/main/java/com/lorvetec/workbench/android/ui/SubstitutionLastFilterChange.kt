package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal fun setSubstitutionLastFilter(draft: MutableState<SubstitutionFilters>, value: String) {
    // copy replaces only lastFilterValue and leaves the date range unchanged.
    draft.value = draft.value.copy(lastFilterValue = value)
}
