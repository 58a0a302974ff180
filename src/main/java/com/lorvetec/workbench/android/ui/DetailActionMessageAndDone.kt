/*
 * Chains two callbacks: each message is first passed to setDetailActionMessage with the detail
 * state, then handed on unchanged to the caller's done callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class DetailActionMessageAndDone(
    private val done: (String?) -> Unit,
    private val detailActionMessageState: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        setDetailActionMessage(detailActionMessageState, message)
        done(message)
    }
}
