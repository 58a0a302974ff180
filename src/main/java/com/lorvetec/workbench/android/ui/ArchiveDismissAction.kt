/*
 * A dismiss callback that hides the archive by clearing its shared flag, but leaves it open while
 * an action is running.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ArchiveDismissAction(
    private val activeActionState: MutableState<String?>,
    private val showArchiveState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only dismiss while no action is running
        if (readActiveAction(activeActionState) == null) writeShowArchive(showArchiveState, false)
    }
}
