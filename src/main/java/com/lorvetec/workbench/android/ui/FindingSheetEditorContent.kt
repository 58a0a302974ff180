/*
 * Renders the finding sheet: it derives editor state from the capture and options through
 * AssessmentCaptureRules.state and shows ChairsideFindingEditor for the request, passing dismiss
 * and save straight through.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureOptionsDTO

private class FindingSheetEditorContent(private val capture: HopuAssessmentCaptureDTO, private val options: HopuAssessmentCaptureOptionsDTO, private val request: ChairsideEditorRequest, private val onDismiss: () -> Unit, private val onSave: (ChairsideFindingDraft) -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Saving is pinned to false, error to null, and the handle is hidden.
        ChairsideFindingEditor(state = AssessmentCaptureRules.state(capture, options), request = request, saving = false, error = null, onDismiss = onDismiss, onSave = onSave, modifier = Modifier.navigationBarsPadding(), showHandle = false, true)
    }
}
