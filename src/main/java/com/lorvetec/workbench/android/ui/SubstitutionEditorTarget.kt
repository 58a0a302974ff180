/*
 * Tells the substitution editor whether to create a new record or edit one; Edit carries the
 * existing row.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal sealed interface SubstitutionEditorTarget {
    data object Create : SubstitutionEditorTarget

    data class Edit(val row: HopuNurseTemporarySubstitutionDTO) : SubstitutionEditorTarget
}
