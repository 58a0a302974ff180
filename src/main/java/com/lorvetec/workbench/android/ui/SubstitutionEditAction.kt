/*
 * A click callback for one substitution row. It opens that row for editing by storing
 * SubstitutionEditorTarget.Edit in the shared editor state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO

internal class SubstitutionEditAction(
    private val row: HopuNurseTemporarySubstitutionDTO,
    private val substitutionEditor: MutableState<SubstitutionEditorTarget?>
) : Function0<Unit> {
    /**
     * Any substitution editor target stored earlier is replaced by this row.
     */
    override fun invoke() { substitutionEditor.value = SubstitutionEditorTarget.Edit(row) }
}
