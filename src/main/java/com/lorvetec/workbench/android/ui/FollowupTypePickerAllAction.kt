/*
 * Click callback that closes the picker by setting its shared open flag to false, then passes
 * "all" to onSelect.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FollowupTypePickerAllAction(
    private val onSelect: (String) -> Unit,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        open.value = false
        onSelect("all")
    }
}
