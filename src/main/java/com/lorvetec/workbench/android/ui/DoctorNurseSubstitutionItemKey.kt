/*
 * Adapts a per-row key function for substitutions to index-based lookup. The index must fall
 * within items.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal class DoctorNurseSubstitutionItemKey(
    private val key: (HopuNurseTemporarySubstitutionDTO) -> Any,
    private val items: List<HopuNurseTemporarySubstitutionDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
