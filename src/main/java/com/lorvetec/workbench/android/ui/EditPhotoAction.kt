/*
 * Starts an editor request for its photo after clearing the previous editor error.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO

internal class EditPhotoAction(
    private val photo: HopuChairsidePhotoDTO,
    private val editorError: androidx.compose.runtime.MutableState<String?>,
    private val editorRequest: androidx.compose.runtime.MutableState<ChairsideEditorRequest?>,
) : () -> Unit {
    override fun invoke() {
        editorError.value = null
        // No finding is passed here, unlike EditFindingAction, so the request carries only the
        // photo id.
        editorRequest.value = ChairsideEditorRequest(photoId = photo.id)
    }
}
