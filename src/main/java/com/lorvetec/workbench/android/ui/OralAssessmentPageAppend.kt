/*
 * Holds one loaded page of oral assessment rows and whether more pages follow.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

data class OralAssessmentPageAppend(
    val rows: List<HopuOralAssessmentDTO>,
    val hasMore: Boolean,
)
