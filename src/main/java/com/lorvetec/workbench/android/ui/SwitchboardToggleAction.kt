/*
 * Toggles switchboard mode. Turning it off is allowed only when canExitSwitchboard accepts the
 * result of the pending-upload check; otherwise the exit-blocked flag is raised for the UI to
 * react to. Turning it on is handed entirely to enterSwitchboard, which receives the entry-blocked
 * flag.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.canExitSwitchboard
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.unfinishedSwitchboardSessions

class SwitchboardToggleAction(
    private val context: Context,
    private val switchboardPrefs: SharedPreferences,
    private val switchboardOn: MutableState<Boolean>,
    private val switchboardExitBlocked: MutableState<Boolean>,
    private val switchboardEntryBlocked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isSwitchboardOn(switchboardOn)) {
            // The upload store is read again on each tap, so the check sees uploads recorded after
            // this handler was created.
            val hasPendingUploads = RecordingUploadStore(context).read()
                .unfinishedSwitchboardSessions().isNotEmpty()
            if (canExitSwitchboard(hasPendingUploads)) {
                setSwitchboardOn(switchboardOn, false)
                // The in-memory state changes first; apply() then saves the preference in the
                // background, so the off choice is kept across restarts.
                switchboardPrefs.edit().putBoolean("todo.switchboard.enabled", false).apply()
            } else {
                setSwitchboardExitBlocked(switchboardExitBlocked, true)
            }
        } else {
            enterSwitchboard(context, switchboardPrefs, switchboardEntryBlocked, switchboardOn)
        }
    }
}
