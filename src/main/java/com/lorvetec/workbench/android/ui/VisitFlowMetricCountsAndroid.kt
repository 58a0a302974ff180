/*
 * Holds four visit flow counts: the total, plus in-progress, completed and cancelled tallies.
 */
package com.lorvetec.workbench.android.ui

data class VisitFlowMetricCountsAndroid(
    val total: Int,
    val inProgress: Int,
    val completed: Int,
    val cancelled: Int,
)
