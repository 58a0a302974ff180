package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the archive by setting the shared visibility flag, exactly as ShowArchiveOnClickFirst
 * does.
 */
private class ShowArchiveOnClickSecond(private val showArchiveState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        writeShowArchive(showArchiveState, true)
    }
}
