/*
 * Reads and writes the Tasks settings as boolean entries in one private SharedPreferences file.
 * prefs opens the file; each getter returns false until its key has been written. The tenant
 * setters record what the Tasks screen last reported, while the switchboard on-flag is written
 * elsewhere under the same key string.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * The workbench's stored Tasks settings: whether the switchboard is on, and which tenant-level
 * switchboard and assist-recording features the Tasks screen last reported.
 */
internal object WorkbenchPrefs {
    private const val SWITCHBOARD_ENABLED = "todo.switchboard.enabled"
    private const val SWITCHBOARD_TENANT_ENABLED = "todo.switchboard.tenantEnabled"
    private const val SWITCHBOARD_DOCTOR_TENANT_ENABLED = "todo.switchboard.doctorTenantEnabled"
    private const val ASSIST_TENANT_ENABLED = "todo.assist.tenantEnabled"

    /**
     * Every caller gets the same file by name, so values written through one instance are seen
     * through any other.
     */
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(
        "hopu_workbench",
        Context.MODE_PRIVATE,
    )

    fun switchboardEnabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(SWITCHBOARD_ENABLED, false)
    fun switchboardTenantEnabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(
        SWITCHBOARD_TENANT_ENABLED,
        false,
    )
    fun switchboardDoctorTenantEnabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(
        SWITCHBOARD_DOCTOR_TENANT_ENABLED,
        false,
    )
    fun assistRecordingTenantEnabled(prefs: SharedPreferences): Boolean = prefs.getBoolean(ASSIST_TENANT_ENABLED, false)

    /**
     * Both tenant flags go into one editor and one apply, so they are stored together; apply
     * writes to disk asynchronously but updates the in-memory values at once.
     */
    fun setSwitchboardTenantEnabled(
        prefs: SharedPreferences,
        consultationEnabled: Boolean,
        doctorTenantEnabled: Boolean,
    ) {
        prefs.edit()
            .putBoolean(SWITCHBOARD_TENANT_ENABLED, consultationEnabled)
            .putBoolean(SWITCHBOARD_DOCTOR_TENANT_ENABLED, doctorTenantEnabled)
            .apply()
    }

    fun setAssistRecordingTenantEnabled(prefs: SharedPreferences, enabled: Boolean) {
        prefs.edit().putBoolean(ASSIST_TENANT_ENABLED, enabled).apply()
    }
}
