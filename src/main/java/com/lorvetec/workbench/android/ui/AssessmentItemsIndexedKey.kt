/*
 * Turns an index-only key lookup into a call to the caller's key function with both the index and
 * the item at that position.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO

internal class AssessmentItemsIndexedKey(
    private val itemsIndexedKey: (Int, HopuOralAssessmentDTO) -> Any,
    private val items: List<HopuOralAssessmentDTO>
): (Int) -> Any {
    override fun invoke(index: Int): Any = itemsIndexedKey(index, items[index])
}
