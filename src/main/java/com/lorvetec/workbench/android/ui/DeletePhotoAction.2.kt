/*
 * Confirm button for deleting a photo: the click closes the pending-delete prompt and, if the
 * current state has a recordId, drops that photo's entry from photoHints and passes the delete
 * call to mutate. With no recordId, only the prompt is cleared.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.session.AppSession

@Composable
internal fun DeletePhotoAction(
    photo: HopuChairsidePhotoDTO,
    pendingDeletePhoto: MutableState<HopuChairsidePhotoDTO?>,
    state: MutableState<HopuChairsideStateDTO?>,
    photoHints: MutableState<Map<String, String>>,
    session: AppSession,
    scope: CoroutineScope,
    busy: MutableState<kotlin.Boolean>,
    errorMessage: MutableState<String?>,
) {
    TextButton(onClick = { pendingDeletePhoto.value = null
                    val rid = state.value?.recordId
                    if (rid != null) {
                        val photoId = photo.id
                        // The hint goes before the request is even started, and nothing here puts
                        // it back; a missing key leaves the map unchanged.
                        photoHints.value = photoHints.value - photoId
                        mutate(scope, busy, state, errorMessage) { session.api.deleteChairsidePhoto(rid, photoId) }
                    } }) { Text("删除", color = HopuSeverity.Critical.color) }
}
