/*
 * Formats a monthly feedback count as its label, one space, then its count, so label "Open" with
 * count 3 gives "Open 3".
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuMonthlyFeedbackCountDTO

internal object MonthlyDaysHeaderItemText : (HopuMonthlyFeedbackCountDTO) -> CharSequence {
    override fun invoke(feedbackCount: HopuMonthlyFeedbackCountDTO): CharSequence =
        "${feedbackCount.label} ${feedbackCount.count}"
}
