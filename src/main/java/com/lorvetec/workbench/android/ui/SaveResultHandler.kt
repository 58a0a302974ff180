/*
 * Handles the result of a save: it always clears the saving flag, and on failure it sets an error
 * message that differs for create (no report) and save.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

private class SaveResultHandler(private val report: HopuOralAssessmentDTO?, private val isSaving: MutableState<Boolean>, private val errorText: MutableState<String?>) : (Boolean) -> Unit {
    override fun invoke(saved: Boolean) {
        isSaving.value = false
        if (!saved) {
            errorText.value = if (report == null) "创建失败，请重试" else "保存失败，请重试"
        }
    }
}
