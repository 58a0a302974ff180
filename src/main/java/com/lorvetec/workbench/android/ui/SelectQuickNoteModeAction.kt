/*
 * Switches the quick-note input mode, always invoking the stored speech-stop callback before the
 * new mode is set.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class SelectQuickNoteModeAction(
    private val mode: QuickNoteInputMode,
    private val stopQuickNoteSpeech: MutableState<() -> Unit>,
    private val quickNoteInputMode: MutableState<QuickNoteInputMode>,
) : () -> Unit {
    override fun invoke() {
        stopQuickNoteSpeech.value.invoke()
        quickNoteInputMode.value = mode
    }
}
