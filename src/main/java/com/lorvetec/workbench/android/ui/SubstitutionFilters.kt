/*
 * Holds optional filters for substitution rows, where a null field means that criterion is not
 * applied.
 */
package com.lorvetec.workbench.android.ui

internal data class SubstitutionFilters(
    val absentNurse: PairingStaffSelection? = null,
    val substituteNurse: PairingStaffSelection? = null,
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val status: String? = null,
) {
    /**
     * True when any of the five fields is non-null; setting only status is enough.
     */
    val isActive: Boolean get() =
        absentNurse != null || substituteNurse != null || dateFrom != null || dateTo != null || status != null
}
