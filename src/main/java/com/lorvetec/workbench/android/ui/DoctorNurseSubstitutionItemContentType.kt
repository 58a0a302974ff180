/*
 * Adapts a per-row content-type function for substitutions to index-based lookup, mapping each
 * index to its row in items.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal class DoctorNurseSubstitutionItemContentType(
    private val contentType: (HopuNurseTemporarySubstitutionDTO) -> Any?,
    private val items: List<HopuNurseTemporarySubstitutionDTO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
