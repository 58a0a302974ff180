/*
 * Supplies a lazy-list item key from the report id and ignores the row index, so keys follow
 * reports when rows shift.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

@Suppress("unused")
internal class ReportIdKeySelector : (Int, HopuOralAssessmentDTO) -> Any? {
    override fun invoke(index: Int, report: HopuOralAssessmentDTO): Any? {
        return report.id
    }
}
