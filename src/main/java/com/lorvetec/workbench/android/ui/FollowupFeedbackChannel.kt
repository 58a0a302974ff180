/*
 * Passes each chosen channel string to setFollowupFeedbackChannel together with the held channel
 * state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FollowupFeedbackChannel(
    private val channel: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(chosenChannel: String) { setFollowupFeedbackChannel(channel, chosenChannel) }
}
