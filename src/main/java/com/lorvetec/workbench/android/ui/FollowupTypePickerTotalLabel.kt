/*
 * Composable label for the picker's "all" entry, showing the summed total of every type on the
 * board.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupBoardDTO

@Composable
internal fun FollowupTypePickerTotalLabel(board: HopuFollowupBoardDTO) {
    // Adds up every row's total, so an empty type list shows 全部（0）.
    val total = board.types.sumOf { it.total }
    Text("全部（$total）", color = hopuInk, fontSize = 14.sp)
}
