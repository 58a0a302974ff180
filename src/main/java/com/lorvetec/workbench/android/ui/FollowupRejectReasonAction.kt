/*
 * Marks one reject reason as chosen by writing its code into the shared selection state, which the
 * chip list reads back.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuFollowupRejectReasonDTO

internal class FollowupRejectReasonAction(
    private val reason: HopuFollowupRejectReasonDTO,
    private val codeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        codeState.value = reason.code
    }
}
