/*
 * Callback that calls setConfirmNoIssue with false and sends no request, unlike
 * ConfirmNoIssueAction.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ConfirmNoIssueReset(private val confirmNoIssueDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setConfirmNoIssue(confirmNoIssueDelegate, false)
    }
}
