/*
 * Renders a tooth code as a bold, padded label in the given tone color. The class is itself the
 * composable lambda, so an instance can fill any `@Composable () -> Unit` slot directly.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AssessmentToothCodeText(
    private val code: String,
    private val toneColor: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = code,
            color = toneColor,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
        )
    }
}
