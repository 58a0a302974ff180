/*
 * Closes the source sheet, then opens the camera if the CAMERA permission is already granted, or
 * asks for that permission through the launcher otherwise.
 */
package com.lorvetec.workbench.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

/** 拍摄图片 */
internal class CameraCaptureAction(
    private val context: Context,
    private val launchCamera: () -> Result<File>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showSourceSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The sheet is hidden before either branch, so it is already closed when the camera or the
        // permission dialog appears.
        showSourceSheet.value = false
        val granted = context.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            launchCamera()
        } else {
            // This only starts the request; what follows the user's answer depends on the
            // launcher's registered callback.
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
