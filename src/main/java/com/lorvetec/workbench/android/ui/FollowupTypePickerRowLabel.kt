/*
 * Composable label for one picker row showing the type name followed by its total in full-width
 * parentheses, such as name（3）.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupTaskTypeDTO

@Composable
internal fun FollowupTypePickerRowLabel(row: HopuFollowupTaskTypeDTO) {
    Text("${row.name}（${row.total}）", color = hopuInk, fontSize = 14.sp)
}
