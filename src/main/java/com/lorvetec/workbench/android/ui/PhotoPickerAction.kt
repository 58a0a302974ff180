/*
 * Opens the system photo picker limited to images when invoked. The selected Uri, or null, goes to
 * the callback registered with the launcher. This action does not touch any sheet state.
 */
package com.lorvetec.workbench.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

/** 从相册选取图片 */
internal class PhotoPickerAction(
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) : () -> Unit {
    override fun invoke() {
        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
