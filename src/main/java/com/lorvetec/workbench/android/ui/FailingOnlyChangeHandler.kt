/*
 * Callable that stores each checked value it receives into the shared failingOnly state, replacing
 * the previous one.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FailingOnlyChangeHandler(
    private val failingOnly: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        failingOnly.value = checked
    }
}
