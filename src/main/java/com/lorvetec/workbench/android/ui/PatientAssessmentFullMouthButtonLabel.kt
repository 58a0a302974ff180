/*
 * Renders the full-mouth button caption, falling back to a "no full-mouth record" caption when
 * hasFullMouth is false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PatientAssessmentFullMouthButtonLabel(hasFullMouth: Boolean) {
    Text(if (hasFullMouth) "查看全口信息" else "暂无全口")
}
