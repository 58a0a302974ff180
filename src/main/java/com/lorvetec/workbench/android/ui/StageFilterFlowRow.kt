/*
 * Lays out the stage pills in a wrapping row, with 8dp gaps between pills and between wrapped
 * lines.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
private fun StageFilterFlowRow(
    dentitionStage: String?,
    onDentitionStageChange: (String) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // FlowRow content is a FlowRowScope, which StageFilterChips needs as its receiver.
        StageFilterChips(dentitionStage, onDentitionStageChange)
    }
}
