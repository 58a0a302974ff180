/*
 * Acts as a callback that puts an uploaded photo into the shared list in place of any photo with
 * the same angle, then forwards the result to finish.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentPhotoDTO

private class UploadedPhotoReplacer(private val finish: (HopuOralAssessmentPhotoDTO?) -> Unit, private val uploadedPhotos: MutableState<List<HopuOralAssessmentPhotoDTO>>, private val angle: String) : Function1<HopuOralAssessmentPhotoDTO?, Unit> {
    override fun invoke(dto: HopuOralAssessmentPhotoDTO?) {
        if (dto != null) {
            // Dropping same-angle entries first keeps at most one photo per angle, and the new
            // photo goes last. A null result leaves the list untouched but is still passed on.
            uploadedPhotos.value = uploadedPhotos.value.filterNot { it.angle == angle } + dto
        }
        finish(dto)
    }
}
