/*
 * Shows the current meeting-history error as a list item via MeetingEmptyState; the error state
 * must be non-null when composed, or `!!` throws.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MeetingHistoryErrorItem(
    private val meetingHistoryError: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MeetingEmptyState(meetingHistoryError.value!!)
    }
}
