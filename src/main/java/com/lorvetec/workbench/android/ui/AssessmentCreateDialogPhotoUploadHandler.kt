/*
 * Finishes one pending assessment photo upload. It is called with the uploaded photo, or null on
 * failure, and first clears the pending angle from the uploading set. On failure it shows a retry
 * error. On success it appends the photo to the capture and opens the editor for that angle.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCapturePhotoDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentPhotoDTO

class AssessmentCreateDialogPhotoUploadHandler(
    private val pending: PendingAssessmentPhoto,
    private val uploadingAnglesState: MutableState<Set<String>>,
    private val errorTextState: MutableState<String>,
    private val captureState: MutableState<HopuAssessmentCaptureDTO>,
    private val editorRequestState: MutableState<ChairsideEditorRequest?>,
) : (HopuOralAssessmentPhotoDTO?) -> Unit {
    override fun invoke(photo: HopuOralAssessmentPhotoDTO?) {
        // This runs before the null check, so the angle leaves the uploading set even when the
        // upload fails; subtracting an angle that is not in the set leaves the set unchanged.
        uploadingAnglesState.value = uploadingAnglesState.value - pending.angle
        if (photo == null) {
            errorTextState.value = "照片上传失败，请重试"
        } else {
            captureState.value = captureState.value.copy(
                photos = captureState.value.photos + HopuAssessmentCapturePhotoDTO(
                    angle = pending.angle,
                    imageUrl = photo.url,
                    caption = "问题牙照片",
                    objectKey = photo.objectKey,
                    thumbnailUrl = photo.thumbnailUrl,
                    thumbnailObjectKey = photo.thumbnailObjectKey,
                ),
            )
            // This is set only after the photo is in the capture, so the editor opens for an angle
            // whose photo already exists.
            editorRequestState.value = ChairsideEditorRequest(pending.angle)
        }
    }
}
