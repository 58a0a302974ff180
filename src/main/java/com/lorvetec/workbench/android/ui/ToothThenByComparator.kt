/*
 * Breaks ties of the wrapped comparator by the tooth string. A null tooth counts as empty, so it
 * sorts first among tied entries.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentToothDTO

class ToothThenByComparator(
    private val base: Comparator<HopuOralAssessmentToothDTO>
) : Comparator<HopuOralAssessmentToothDTO> {
    override fun compare(a: HopuOralAssessmentToothDTO, b: HopuOralAssessmentToothDTO): Int =
        base.compare(a, b).takeIf { it != 0 } ?: compareValues(a.tooth.orEmpty(), b.tooth.orEmpty())
}
