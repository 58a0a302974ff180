/*
 * Replaces draft with a copy that differs only in dateFrom, which may be null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal fun setSubstitutionDateFrom(draft: MutableState<SubstitutionFilters>, value: String?) {
    draft.value = draft.value.copy(dateFrom = value)
}
