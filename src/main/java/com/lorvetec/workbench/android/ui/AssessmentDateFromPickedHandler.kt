/*
 * Forwards a picked start date as ISO text. The end date is fixed when the handler is built, and
 * when it falls before the picked day the end is moved to that same day.
 */
package com.lorvetec.workbench.android.ui

import java.time.LocalDate

class AssessmentDateFromPickedHandler(
    private val onDateFromChange: (String) -> Unit,
    private val end: LocalDate,
    private val onDateToChange: (String) -> Unit,
) : (LocalDate) -> Unit {
    override fun invoke(picked: LocalDate) {
        onDateFromChange(picked.toString())
        // 如果起始大于结束，结束自动跟到同一天。
        if (end.isBefore(picked)) onDateToChange(picked.toString())
    }
}
