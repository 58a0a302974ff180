/*
 * Wraps a keyword state as a (String) -> Unit callback that hands each new value to
 * patientFamilySheetSetKeyword.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientFamilyKeywordChange(
    private val keyword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) = patientFamilySheetSetKeyword(keyword, value)
}
