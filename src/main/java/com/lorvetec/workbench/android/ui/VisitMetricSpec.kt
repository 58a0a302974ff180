/*
 * Describes one visit metric by its key, display label and filter status.
 */
package com.lorvetec.workbench.android.ui

internal data class VisitMetricSpec(
    val key: String,
    val label: String,
    val filterStatus: String,
)
