/*
 * Replaces draft with a copy that differs only in dateTo, which may be null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal fun setSubstitutionDateTo(draft: MutableState<SubstitutionFilters>, value: String?) {
    draft.value = draft.value.copy(dateTo = value)
}
