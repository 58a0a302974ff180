/*
 * Wraps the nullable sales-owner state as a String callback passing each value to setSalesOwner.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SalesOwnerUpdater(
    private val salesOwnerState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(owner: String) = setSalesOwner(salesOwnerState, owner)
}
