/*
 * Maps a list index to a null content type, still reading items[index], so an out-of-range index
 * throws.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

internal class AssessmentItemsIndexedContentType(
    private val items: List<HopuOralAssessmentDTO>
): (Int) -> Nothing?{
    override fun invoke(index: Int): Nothing? = items[index].let { null }
}
