/*
 * Coil success callback that resets the shared imageLoadFailed state to false once an image loads,
 * clearing any earlier failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class AssessmentPhotoSlotIosSuccessListener(
    private val imageLoadFailed: MutableState<Boolean>
) : (AsyncImagePainter.State.Success) -> Unit {
    override fun invoke(it: AsyncImagePainter.State.Success) {
        imageLoadFailed.value = false
    }
}
