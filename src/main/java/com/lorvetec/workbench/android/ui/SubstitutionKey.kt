/*
 * Gives the key for a temporary substitution row in a list. Each row is keyed by its id value.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal object SubstitutionKey : Function1<HopuNurseTemporarySubstitutionDTO, Any> {
    override fun invoke(row: HopuNurseTemporarySubstitutionDTO): Any = row.id
}
