/*
 * Callback that records both switchboard tenant flags, consultation and doctor. It updates the two
 * shared Compose states first, then persists the same two values through one SharedPreferences
 * editor. Both values are written on every call, even when only one of them changed, so the stored
 * pair always matches the last call.
 */
package com.lorvetec.workbench.android.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class SwitchboardTenantEnabledChanged(
    private val switchboardPrefs: SharedPreferences,
    private val switchboardConsultationTenantEnabledDelegate: MutableState<Boolean>,
    private val switchboardDoctorTenantEnabledDelegate: MutableState<Boolean>,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(
        consultationEnabled: Boolean,
        doctorEnabled: Boolean,
    ) {
        switchboardConsultationTenantEnabledDelegate.value = consultationEnabled
        switchboardDoctorTenantEnabledDelegate.value = doctorEnabled
        // Persists both flags under fixed keys. apply() writes to disk asynchronously, while the
        // states set above change at once.
        switchboardPrefs
            .edit()
            .putBoolean("todo.switchboard.tenantEnabled", consultationEnabled)
            .putBoolean("todo.switchboard.doctorTenantEnabled", doctorEnabled)
            .apply()
    }

}
