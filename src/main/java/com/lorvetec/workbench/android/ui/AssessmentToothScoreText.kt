/*
 * Renders a tooth's tone label, with its score appended when there is one, as small bold padded
 * text. Like the sibling slot classes, an instance is itself the composable lambda.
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
import com.lorvetec.workbench.android.api.HopuOralAssessmentToothDTO

internal class AssessmentToothScoreText(
    private val tooth: HopuOralAssessmentToothDTO,
    private val tone: String,
    private val toneColor: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null, zero or negative score shows only the tone. For example, score 3 gives "<tone> ·
        // 3", while 0 gives just "<tone>".
        Text(
            text = tooth.score?.takeIf { it > 0 }?.let { "$tone · $it" } ?: tone,
            color = toneColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp)
        )
    }
}
