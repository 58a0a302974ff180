/*
 * Stores edited phone text after cleaning it, so "12-34 a5" becomes "12345". It also clears any
 * action error, so an old message goes away once the user edits.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PhoneFieldChange(
    private val phoneState: MutableState<String>,
    private val actionErrorState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Keep digits only, at most 11 of them
        writePhone(phoneState, value.filter(Char::isDigit).take(11))
        writeActionError(actionErrorState, null)
    }
}
