/*
 * Draws the inner marker of one step in a progress row; the caller passes the whole completion
 * list with a zero-based index, and the shown number is index plus one.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 进度圆点：已完成显示对勾，当前步显示转圈，其余显示序号。
 */
@Composable
fun AssessmentArchiveFlowStep(
    completed: List<Boolean>,
    index: Int,
    active: Boolean,
) {
    Box(contentAlignment = Alignment.Center) {
        when {
            // Completion is checked before active, so a completed active step shows the check; an
            // index outside completed throws IndexOutOfBoundsException.
            completed[index] ->
                HopuIcon(IosSymbols.Check, null, Modifier.size(16.dp), Color.White)

            active ->
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = hopuPrimary,
                    strokeWidth = 2.dp,
                )

            else ->
                Text(
                    "${index + 1}",
                    color = hopuWarmGray,
                    style = hopuFontFootnote,
                )
        }
    }
}
