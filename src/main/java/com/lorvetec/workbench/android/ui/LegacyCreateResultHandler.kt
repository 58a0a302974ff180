/*
 * Handles the outcome of creating or saving by clearing the creating flag, then clearing the error
 * on success or setting an error text on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

/** 建档处理 */
private class LegacyCreateResultHandler(
    private val report: HopuOralAssessmentDTO?,
    private val creating: MutableState<Boolean>,
    private val createError: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        creating.value = false
        if (success) {
            createError.value = null
        } else {
            // With no report the creation-failure text is used, otherwise the save-failure text.
            createError.value = if (report == null) "建档失败，请重试" else "保存失败，请重试"
        }
    }
}
