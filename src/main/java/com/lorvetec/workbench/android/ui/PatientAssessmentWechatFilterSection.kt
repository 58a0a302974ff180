/*
 * Renders two headed chip groups in a column, split by a divider, and each group offers a fixed
 * pair of options. The selection state is hoisted: the caller passes in each current value and
 * gets taps through its own change callback. The two groups never share state, so choosing in one
 * leaves the other as it is.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.PatientAssessmentFilterContent(
    selectedAssessmentFilter: String,
    onAssessmentFilterChange: (String) -> Unit,
    selectedWechatFilter: String,
    onWechatFilterChange: (String) -> Unit,
) {
    Text("评估报告", style = PatientFilterTextStyle, color = hopuWarmGray, fontWeight = FontWeight.SemiBold)
    PatientFilterChipFlow(
        options = listOf("有评估报告", "无评估报告"),
        selected = selectedAssessmentFilter,
        onSelected = onAssessmentFilterChange,
    )
    Divider(color = hopuBorderSubtle)
    Text("企微添加", style = PatientFilterTextStyle, color = hopuWarmGray, fontWeight = FontWeight.SemiBold)
    PatientFilterChipFlow(
        options = listOf("已添加企微", "未添加企微"),
        selected = selectedWechatFilter,
        onSelected = onWechatFilterChange,
    )
}
