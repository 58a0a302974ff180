/*
 * Ends an owner update by clearing the updating node id and setting the detail error to the given
 * error, which may be null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OwnerUpdateResultHandler(
    private val updatingOwnerId: MutableState<String?>,
    private val detailError: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(error: String?) {
        updatingOwnerId.value = null
        detailError.value = error
    }
}
