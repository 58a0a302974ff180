/*
 * Clears the chosen consultant id, then opens the picker, so the picker starts with no consultant
 * selected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ClearConsultantAndOpenPicker(
    private val addConsultationConsultantId: MutableState<String>,
    private val addConsultationPickerOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        addConsultationConsultantId.value = ""
        addConsultationPickerOpen.value = true
    }
}
