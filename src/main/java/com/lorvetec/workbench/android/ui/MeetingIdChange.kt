/*
 * Builds a callback that replaces meetingId with each edited value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal fun meetingIdChange(meetingId: MutableState<String>): (String) -> Unit = {
    meetingId.value = it
}
