/*
 * Callback that writes the latest picked value into shared state, replacing the previous one.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class CheckupIntakePickedHandler(
    private val pickedState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(picked: String) {
        pickedState.value = picked
    }
}
