package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal fun setSubstitutionLastFilter(draft: MutableState<SubstitutionFilters>, value: String) {
    // copy replaces only the last filter, status, and leaves the date range unchanged.
    draft.value = draft.value.copy(status = value)
}
