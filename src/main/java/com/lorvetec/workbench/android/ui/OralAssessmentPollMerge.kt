/*
 * Pairs a list of oral assessment rows with a flag saying whether any status changed.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

data class OralAssessmentPollMerge(
    val rows: List<HopuOralAssessmentDTO>,
    val statusChanged: Boolean
)
