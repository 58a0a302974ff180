/*
 * A text-change callback that writes each new text into the customStart state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class CustomStartChange(private val customStart: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        customStart.value = text
    }

}
