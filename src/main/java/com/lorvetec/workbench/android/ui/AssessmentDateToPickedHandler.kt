/*
 * Forwards a picked end date as ISO text, without comparing it to the start.
 */
package com.lorvetec.workbench.android.ui

import java.time.LocalDate

class AssessmentDateToPickedHandler(
    private val onDateToChange: (String) -> Unit,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) = onDateToChange(date.toString())
}
