/*
 * A text button that keeps the photo: clicking it clears pendingDeletePhoto to null, so the
 * pending deletion is dropped and no request is sent.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO

@Composable
internal fun KeepPhotoAction(pendingDeletePhoto: MutableState<HopuChairsidePhotoDTO?>) {
    TextButton(onClick = { pendingDeletePhoto.value = null }) {
        Text("先留着")
    }
}
