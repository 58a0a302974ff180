/*
 * Draws a row's content from two shared states: a small spinner while busy, then a label chosen by
 * whether the capture was already submitted. Both values are read during composition, so a change
 * to either one redraws it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO

internal class SubmitButtonContent(
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val state: androidx.compose.runtime.MutableState<HopuChairsideStateDTO?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The 16 dp white spinner and its 8 dp gap appear only while busy; otherwise the label
        // sits alone.
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(
                modifier = Modifier.width(8.dp),
            )
        }
        Text(
            text = if (state.value?.captureSubmitted == true) "更新提交" else "提交",
            style = hopuFontBody,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
