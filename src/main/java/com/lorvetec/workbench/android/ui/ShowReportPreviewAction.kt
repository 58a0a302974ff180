/*
 * Requests the report preview by setting the shared showReportPreview flag to true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ShowReportPreviewAction(private val showReportPreview: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showReportPreview.value = true
    }
}
