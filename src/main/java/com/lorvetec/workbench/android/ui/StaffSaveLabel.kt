/*
 * Renders the save button text at 13.5sp semibold: 创建员工 (create staff) when staff is null, and
 * 保存员工 (save staff) when an existing staff is being edited.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuStaffDTO

@Composable
internal fun RowScope.StaffSaveLabel(staff: HopuStaffDTO?) {
    Text(
        text = if (staff == null) "创建员工" else "保存员工",
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp
    )
}
