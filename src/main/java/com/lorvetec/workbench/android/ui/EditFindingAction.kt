/*
 * Opens an editor request for an existing finding on a fixed photo by pairing that photo's id with
 * the finding passed in.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO

internal class EditFindingAction(
    private val photo: HopuChairsidePhotoDTO,
    private val editorError: androidx.compose.runtime.MutableState<String?>,
    private val editorRequest: androidx.compose.runtime.MutableState<ChairsideEditorRequest?>,
) : (HopuChairsideFindingDTO) -> Unit {
    override fun invoke(finding: HopuChairsideFindingDTO) {
        // The earlier editor error is cleared first, so the new request does not start with a
        // stale message.
        editorError.value = null
        editorRequest.value = ChairsideEditorRequest(photoId = photo.id, editing = finding)
    }
}
