/*
 * Renders the report button caption: a query-report label when hasAssessment is true, otherwise a
 * no-report label.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PatientAssessmentReportButtonLabel(hasAssessment: Boolean) {
    Text(if (hasAssessment) "查询报告" else "暂无报告")
}
