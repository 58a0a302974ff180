/*
 * Callback for a picked file. It stores the File and its absolute path together, so both states
 * describe the same segment.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.io.File

private class PhoneSegmentFileSelected(
    private val phoneSegmentFile: MutableState<File?>,
    private val phoneSegmentPath: MutableState<String>
) : (File) -> Unit {
    override fun invoke(file: File) {
        phoneSegmentFile.value = file
        phoneSegmentPath.value = file.absolutePath
    }
}
