/*
 * Emits one pill per stage option and marks the pill whose key matches the current stage.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun FlowRowScope.StageFilterChips(
    dentitionStage: String?,
    onDentitionStageChange: (String) -> Unit,
) {
    AssessmentListRules.stageOptions.forEach { (stage, label) ->
        val selected = (dentitionStage ?: "") == stage
        FilterPillIos(
            title = label,
            selected = selected,
            testTag = "assessmentFilter.stage.${stage.ifEmpty { "all" }}",
            onClick = remember(onDentitionStageChange, stage) { { onDentitionStageChange(stage) } },
        )
    }
}
