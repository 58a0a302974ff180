/*
 * Renders one card per captured photo and an add-photo button, and writes every change back into
 * the caller's MutableState holders. Findings come from AssessmentCaptureRules.state applied to
 * the current capture and catalog. Each card shows only the findings whose photoIds include its
 * photo. Edits, finding taps, removals and add requests are all writes to captureState,
 * editorRequestState or sourceAngleState.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureOptionsDTO
import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

import java.util.UUID

@Composable
internal fun CaptureOptionsContent(
    locked: Boolean,
    catalog: HopuAssessmentCaptureOptionsDTO?,
    captureState: MutableState<HopuAssessmentCaptureDTO>,
    displayReport: HopuOralAssessmentDTO,
    editorRequestState: MutableState<ChairsideEditorRequest?>,
    sourceAngleState: MutableState<String?>
) {
    // Photo cards are only shown once the capture catalog has loaded
    if (catalog != null) {
        val chairside = AssessmentCaptureRules.state(captureState.value, catalog)
        // Cards follow the order of the photo list, and each image URL is resolved by displayUrl
        // against displayReport.
        captureState.value.photos.forEach { capturedPhoto ->
            ChairsidePhotoCard(
                photo = HopuChairsidePhotoDTO(
                    id = capturedPhoto.id,
                    imageURL = AssessmentCaptureRules.displayUrl(capturedPhoto, displayReport)
                ),
                findings = chairside.findings.filter { it.photoIds.contains(capturedPhoto.id) },
                editable = !locked,
                onEdit = { editorRequestState.value = ChairsideEditorRequest(photoId = capturedPhoto.id) },
                onShowFinding = { finding ->
                    editorRequestState.value = ChairsideEditorRequest(photoId = capturedPhoto.id, editing = finding)
                },
                onRemove = {
                    captureState.value = captureState.value.copy(
                        photos = captureState.value.photos.filterNot { it.id == capturedPhoto.id }
                    )
                },
                onRemoveFinding = { finding ->
                    // Finding ids are built as "<photoId>-<index>"
                    captureState.value = captureState.value.copy(
                        photos = captureState.value.photos.map { current ->
                            if (current.id != capturedPhoto.id) {
                                current
                            } else {
                                // For photo "p1" with three findings, a finding id of "p1-1" drops
                                // index 1 and keeps the findings at indices 0 and 2.
                                current.copy(
                                    findings = current.findings.filterIndexed { findingIndex, _ -> "${current.id}-$findingIndex" != finding.id }
                                )
                            }
                        }
                    )
                }
            )
        }
    }
    // The button is hidden once no-issue is confirmed or the photo count reaches the cap, which is
    // 12 while the catalog is null. It stays visible but disabled while locked or before the
    // catalog loads.
    if (!captureState.value.noIssueConfirmed && captureState.value.photos.size < (catalog?.maxPhotos ?: 12)) {
        // Each click writes a new random UUID string, so successive clicks never write the same
        // value twice.
        OutlinedButton(
            onClick = {
                sourceAngleState.value = UUID.randomUUID().toString()
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("assessmentCreate.addPhoto"),
            enabled = !locked && catalog != null
        ) {
            Text(text = "添加照片")
        }
    }
}
