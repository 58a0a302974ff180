/*
 * A click callback that clears the archive flag without checking for a running action.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class CloseArchiveOnClick(private val showArchiveState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        writeShowArchive(showArchiveState, false)
    }
}
