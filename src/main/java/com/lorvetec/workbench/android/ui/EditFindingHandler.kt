/*
 * Opens the editor on an existing finding by setting editorRequest to a request that pairs this
 * photo's id with the finding passed in.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssessmentCapturePhotoDTO
import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO

private class EditFindingHandler(private val photo: HopuAssessmentCapturePhotoDTO, private val editorRequest: MutableState<ChairsideEditorRequest?>) : (HopuChairsideFindingDTO) -> Unit {
    override fun invoke(finding: HopuChairsideFindingDTO) {
        editorRequest.value = ChairsideEditorRequest(photoId = photo.id, editing = finding)
    }
}
