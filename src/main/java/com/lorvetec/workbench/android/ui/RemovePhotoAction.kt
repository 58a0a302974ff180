/*
 * Removes a photo by replacing the capture with a copy whose photo list drops every entry that has
 * this photo's id, so duplicates with that id are removed too.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuAssessmentCapturePhotoDTO

private class RemovePhotoAction(private val capture: MutableState<HopuAssessmentCaptureDTO>, private val photo: HopuAssessmentCapturePhotoDTO) : () -> Unit {
    override fun invoke() {
        capture.value = capture.value.copy(photos = capture.value.photos.filterNot { current -> current.id == photo.id })
    }
}
