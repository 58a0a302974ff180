/*
 * Callback for edits to the segment path text: it stores the typed string and drops any selected
 * File.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.io.File

private class PhoneSegmentCleared(
    private val phoneSegmentPath: MutableState<String>,
    private val phoneSegmentFile: MutableState<File?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        phoneSegmentPath.value = value
        // Clearing the file stops an earlier pick from staying beside a hand-edited path.
        phoneSegmentFile.value = null
    }
}
