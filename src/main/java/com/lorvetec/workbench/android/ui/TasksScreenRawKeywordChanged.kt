/*
 * Keeps the raw patient search text in sync with each edit and resets the applied keyword when the
 * input becomes blank.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TasksScreenRawKeywordChanged(
    private val rawPatientKeyword: MutableState<String>,
    private val appliedPatientKeyword: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        setRawPatientKeyword(rawPatientKeyword, keyword)
        // Only whitespace-only or empty input clears the applied keyword; non-blank edits leave it
        // as it was.
        if (keyword.trim().isEmpty()) setAppliedPatientKeyword(appliedPatientKeyword, "")
    }
}
