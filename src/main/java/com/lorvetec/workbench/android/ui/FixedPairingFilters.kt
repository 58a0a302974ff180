/*
 * Holds optional doctor, nurse and status filters; isActive is true as soon as any one is set.
 */
package com.lorvetec.workbench.android.ui

internal data class FixedPairingFilters(
    val doctor: PairingStaffSelection? = null,
    val nurse: PairingStaffSelection? = null,
    val status: String? = null,
) {
    val isActive: Boolean
        get() = doctor != null || nurse != null || status != null
}
