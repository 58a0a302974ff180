/*
 * Shows a labelled switch that sets the capture's no-issue flag and writes the result straight
 * into the shared captureState. The checked value comes from the noIssueConfirmed parameter, not
 * from captureState, so the caller must pass the current flag for the switch to show it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO

@Composable
internal fun NoIssueToggle(
    noIssueConfirmed: Boolean,
    captureState: MutableState<HopuAssessmentCaptureDTO>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("assessmentCreate.noIssueRow"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the text column all the width the switch leaves free, so long text
        // wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "未见明显口腔问题")
            Text(
                text = "确认后本次报告只记录照片和口腔问题自评状态，不生成真实自动检测。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Switching back off restores only the flag, because photos dropped on confirmation were
        // replaced by an empty list and are not brought back.
        Switch(
            checked = noIssueConfirmed,
            onCheckedChange = { checked ->
                // Confirming "no issue" discards any captured photos
                captureState.value = captureState.value.copy(
                    noIssueConfirmed = checked,
                    photos = if (checked) emptyList() else captureState.value.photos
                )
            },
            modifier = Modifier.testTag("assessmentCreate.noIssueToggle")
        )
    }
}
