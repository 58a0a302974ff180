/*
 * Starts a new finding for a photo by setting editorRequest to a request that carries only the
 * photo id and no finding being edited.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssessmentCapturePhotoDTO

private class OpenPhotoEditor(private val photo: HopuAssessmentCapturePhotoDTO, private val editorRequest: MutableState<ChairsideEditorRequest?>) : () -> Unit {
    override fun invoke() {
        editorRequest.value = ChairsideEditorRequest(photoId = photo.id)
    }
}
