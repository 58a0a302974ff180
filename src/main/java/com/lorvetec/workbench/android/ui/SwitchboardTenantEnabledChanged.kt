package com.lorvetec.workbench.android.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class SwitchboardTenantEnabledChanged(
    private val switchboardPrefs: SharedPreferences,
    private val switchboardConsultationTenantEnabledDelegate: MutableState<Boolean>,
    private val switchboardDoctorTenantEnabledDelegate: MutableState<Boolean>,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(
        p1: Boolean,
        p2: Boolean,
    ) {
        switchboardConsultationTenantEnabledDelegate.value = p1
        switchboardDoctorTenantEnabledDelegate.value = p2
        // Persists both flags under fixed keys. apply() writes to disk asynchronously, while the
        // states set above change at once. p1 is consultation and p2 is doctor.
        switchboardPrefs
            .edit()
            .putBoolean("todo.switchboard.tenantEnabled", p1)
            .putBoolean("todo.switchboard.doctorTenantEnabled", p2)
            .apply()
    }

}
