/*
 * DisposableEffect cleanup that deletes every listed preview file, ignoring any delete that
 * returns false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

private class PreviewFileDisposer(private val previewFilesToDelete: List<File>) : DisposableEffectResult {
    override fun dispose() {
        previewFilesToDelete.forEach { it.delete() }
    }
}
