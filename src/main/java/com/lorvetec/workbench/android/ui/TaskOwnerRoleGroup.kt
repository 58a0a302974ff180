/*
 * Groups a title with its owners; data-class equality compares both fields.
 */
package com.lorvetec.workbench.android.ui

data class TaskOwnerRoleGroup(
    val title: String,
    val owners: List<String>
)
