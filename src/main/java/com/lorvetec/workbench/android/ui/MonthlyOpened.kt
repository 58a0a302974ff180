/*
 * Bundles a staff id, a dimension and a month into one value with data-class equality.
 */
package com.lorvetec.workbench.android.ui

internal data class MonthlyOpened(
    val staffId: String,
    val dimension: String,
    val month: String,
)
