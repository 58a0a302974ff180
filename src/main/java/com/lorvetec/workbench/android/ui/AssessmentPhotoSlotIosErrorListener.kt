/*
 * Coil error callback that sets the shared imageLoadFailed state to true whenever the image
 * request fails.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

private class AssessmentPhotoSlotIosErrorListener(
    private val imageLoadFailed: MutableState<Boolean>
) : (AsyncImagePainter.State.Error) -> Unit {
    override fun invoke(it: AsyncImagePainter.State.Error) {
        imageLoadFailed.value = true
    }
}
