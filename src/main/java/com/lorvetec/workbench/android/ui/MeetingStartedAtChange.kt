/*
 * Builds a callback that stores each edited start-time text unchanged.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal fun meetingStartedAtChange(meetingStartedAt: MutableState<String>): (String) -> Unit = {
    meetingStartedAt.value = it
}
