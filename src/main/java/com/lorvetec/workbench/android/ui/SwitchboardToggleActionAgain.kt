/*
 * Toggles switchboard mode the same way as SwitchboardToggleAction, but calls
 * unfinishedSwitchboardSessions as a plain function on the store's records. Exit goes through only
 * if canExitSwitchboard accepts the pending-upload result; otherwise the exit-blocked flag is set.
 * Entry is delegated to enterSwitchboard.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.canExitSwitchboard
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.unfinishedSwitchboardSessions

class SwitchboardToggleActionAgain(
    private val context: Context,
    private val switchboardPrefs: SharedPreferences,
    private val switchboardOn: MutableState<Boolean>,
    private val switchboardExitBlocked: MutableState<Boolean>,
    private val switchboardEntryBlocked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isSwitchboardOn(switchboardOn)) {
            // The stored records are read on each tap, so the result reflects the current queue
            // rather than a copy taken when the handler was built.
            val hasPendingUploads = unfinishedSwitchboardSessions(
                RecordingUploadStore(context).read(),
            ).isNotEmpty()
            if (canExitSwitchboard(hasPendingUploads)) {
                setSwitchboardOn(switchboardOn, false)
                // The off state is persisted with apply(), which writes in the background after
                // the in-memory state has already flipped.
                switchboardPrefs.edit().putBoolean("todo.switchboard.enabled", false).apply()
            } else {
                setSwitchboardExitBlocked(switchboardExitBlocked, true)
            }
        } else {
            enterSwitchboard(context, switchboardPrefs, switchboardEntryBlocked, switchboardOn)
        }
    }
}
