package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuStaffDTO

// Helpers that build owner option lists and default owners for patient forms.
internal fun patientOwnerOptions(staff: List<HopuStaffDTO>, fallback: List<String>): List<String> =
    (staff.map { it.ownerKey ?: it.name } + fallback)
        .map { it.trim() }
        .filter { it.isNotBlank() && it != "-" && it != "\u2014" }
        .distinct()


internal fun patientFilterOwnerOptions(
    staff: List<HopuStaffDTO>,
    fallback: List<String>,
    allowedRoleKeywords: Set<String>
): List<String> {
    // Staff whose role contains no allowed keyword are collected by both ownerKey and name, so a
    // fallback entry naming them is dropped.
    val nonActiveStaffNames = staff
        .filterNot { person -> allowedRoleKeywords.any { role -> person.role.contains(role) } }
        .flatMap { person -> listOfNotNull(person.ownerKey, person.name) }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toSet()
    // Only active staff whose role contains an allowed keyword are offered.
    return patientOwnerOptions(
        staff.filter { person ->
            person.active && allowedRoleKeywords.any { role -> person.role.contains(role) }
        },
        fallback.filterNot { it.trim() in nonActiveStaffNames }
    )
}

/**
 * A null or unmatched role leaves all three owners empty.
 */
internal fun patientCreateOwnerDefaults(role: String?, currentAssignee: String): PatientCreateOwnerDefaults =
    PatientCreateOwnerDefaults(
        consultant = if (role == "咨询") currentAssignee else "",
        seller = if (role == "销售") currentAssignee else "",
        doctor = if (role == "医生") currentAssignee else ""
    )
