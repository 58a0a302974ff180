/*
 * Closes the source sheet, then opens the content picker for any image type.
 */
package com.lorvetec.workbench.android.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** 从相册选择 */
private class LibraryPickAction(
    private val libraryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showSourceSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSourceSheet.value = false
        libraryLauncher.launch("image/*")
    }
}
