/*
 * A text-change callback that writes each new text into the customEnd state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class CustomEndChange(private val customEnd: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        customEnd.value = text
    }

}
