/*
 * Stores the finding it is given in shared state, which marks that finding as pending deletion;
 * nothing is deleted here.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO

internal class DeleteFindingAction(
    private val pendingDeleteFinding: androidx.compose.runtime.MutableState<HopuChairsideFindingDTO?>,
) : (HopuChairsideFindingDTO) -> Unit {
    override fun invoke(finding: HopuChairsideFindingDTO) {
        pendingDeleteFinding.value = finding
    }
}
