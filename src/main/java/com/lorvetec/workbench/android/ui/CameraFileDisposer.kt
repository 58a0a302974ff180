/*
 * Compose effect cleanup: dispose deletes the camera file and the pending review file that the two
 * state holders hold at that moment.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

class CameraFileDisposer(private val cameraFileDelegate: MutableState<File?>, private val pendingReviewFileDelegate: MutableState<File?>) : DisposableEffectResult {
    override fun dispose() {
        val cameraFile = currentCameraFile(cameraFileDelegate)
        // A null file means there is nothing to delete; the result of delete is ignored.
        cameraFile?.delete()
        val pendingFile = currentPendingReviewFile(pendingReviewFileDelegate)
        pendingFile?.delete()
    }
}
