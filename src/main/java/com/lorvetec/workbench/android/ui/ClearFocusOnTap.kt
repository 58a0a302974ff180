/*
 * Tap handler that ignores the tap offset, clears focus from whatever holds it and hides the
 * software keyboard when a keyboard controller is present.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

private class ClearFocusOnTap(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}
