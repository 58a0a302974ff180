/*
 * Orders teeth by ascending score, treating a missing score as Int.MAX_VALUE so unscored teeth
 * sort last.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentToothDTO

class ToothScoreComparator : Comparator<HopuOralAssessmentToothDTO> {
    override fun compare(a: HopuOralAssessmentToothDTO, b: HopuOralAssessmentToothDTO): Int =
        compareValues(a.score ?: Int.MAX_VALUE, b.score ?: Int.MAX_VALUE)
}
