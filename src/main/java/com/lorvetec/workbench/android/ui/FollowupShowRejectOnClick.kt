/*
 * Click handler that sets the show-reject state to true through setFollowupShowReject.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class FollowupShowRejectOnClick(
    private val showReject: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setFollowupShowReject(showReject, true)
}
