package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

/**
 * A click callback that sets the shared flag to show the archive view.
 */
private class ShowArchiveOnClickFirst(private val showArchiveState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        writeShowArchive(showArchiveState, true)
    }
}
