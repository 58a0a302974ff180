/*
 * A text-change callback that writes each new text into the keyword state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class KeywordChange(private val keyword: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        keyword.value = text
    }

}
