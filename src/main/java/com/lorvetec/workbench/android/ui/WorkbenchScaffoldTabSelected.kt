/*
 * Handles a tab pick by switching tab and closing the drawer, and resets the recording state first
 * when Recordings is chosen.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.RecordingState

internal class WorkbenchScaffoldTabSelected(
    private val recordingCenterState: MutableState<RecordingState>,
    private val tab: MutableState<MainTab>,
    private val isDrawerOpen: MutableState<Boolean>,
) : Function1<MainTab, Unit> {
        override fun invoke(next: MainTab) {
            // This runs even when Recordings is already the current tab, so picking it again still
            // resets its state to Archived.
            if (next == MainTab.Recordings) recordingCenterState.value = RecordingState.Archived
            tab.value = next
            isDrawerOpen.value = false
        }
}
