/*
 * Forwards each received int into the shared meeting-seconds Compose state, so its readers
 * recompose.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

internal class CurrentSecondsUpdater(
    private val meetingCurrentSeconds: MutableIntState
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        meetingCurrentSeconds.intValue = value
    }
}
