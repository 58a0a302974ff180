/*
 * Sets the showFeedback state to true on each call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FollowupDetailShowFeedback(
    private val showFeedback: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { setFollowupDetailShowFeedback(showFeedback, true) }
}
