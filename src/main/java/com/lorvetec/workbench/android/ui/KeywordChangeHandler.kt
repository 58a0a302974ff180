/*
 * Callable that copies each text it receives into the shared keyword state, overwriting it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class KeywordChangeHandler(
    private val keyword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        keyword.value = text
    }
}
