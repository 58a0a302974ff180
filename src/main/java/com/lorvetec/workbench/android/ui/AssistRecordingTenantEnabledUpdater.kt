/*
 * Boolean callback that passes each new flag value and its Compose state to
 * setAssistRecordingTenantEnabled, then stores the value in shared preferences.
 */
package com.lorvetec.workbench.android.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class AssistRecordingTenantEnabledUpdater(
    private val switchboardPrefs: SharedPreferences,
    private val assistRecordingTenantEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setAssistRecordingTenantEnabled(assistRecordingTenantEnabled, enabled)
        // The preference is written after the state call, and apply() saves to disk in the
        // background without blocking the caller.
        switchboardPrefs.edit().putBoolean("todo.assist.tenantEnabled", enabled).apply()
    }
}
