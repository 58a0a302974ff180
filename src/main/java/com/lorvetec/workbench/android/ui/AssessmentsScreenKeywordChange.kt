/*
 * Text-change callback that stores each new text in the shared keyword state unchanged.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class AssessmentsScreenKeywordChange(
    private val keyword: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        keyword.value = text
    }
}
