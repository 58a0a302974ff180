/*
 * Used as a (String?) -> Unit callback that resets the add-consultation state once an attempt
 * ends: it clears the adding flag, closes the picker, empties the chosen consultant id and shows
 * the given error, where null clears any earlier message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class AddConsultationErrorHandler(
    private val addingConsultation: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
    private val addConsultationPickerOpen: MutableState<Boolean>,
    private val addConsultationConsultantId: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        addingConsultation.value = false
        detailError.value = error
        addConsultationPickerOpen.value = false
        addConsultationConsultantId.value = ""
    }
}
