/*
 * Hands onConfirm the date held in selectedDate, read when confirm runs, so the latest selection
 * is the one sent.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class MeetingDateBottomSheetConfirm(
    private val onConfirm: (LocalDate) -> Unit,
    private val selectedDate: MutableState<LocalDate>
) : Function0<Unit> {

    override fun invoke() {
        onConfirm(selectedDate.value)
    }
}
