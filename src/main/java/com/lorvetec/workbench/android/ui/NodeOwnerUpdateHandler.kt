/*
 * Starts an owner change for one node by marking its id as updating, clearing the error and
 * calling onUpdateNodeOwner with an OwnerUpdateResultHandler that ends the updating state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class NodeOwnerUpdateHandler(
    private val node: HopuVisitFlowNodeDTO,
    private val onUpdateNodeOwner: (String, String, (String?) -> Unit) -> Unit,
    private val updatingOwnerId: MutableState<String?>,
    private val detailError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(ownerId: String) {
        updatingOwnerId.value = node.id
        detailError.value = null
        onUpdateNodeOwner(node.id, ownerId, OwnerUpdateResultHandler(updatingOwnerId, detailError))
    }
}
