package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

internal class ChatScreenLoadOlderCollector(
    private val assistantFeed: AssistantFeedController,
    private val listState: LazyListState,
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        // The value is ignored because the filter already checked it. A count of 0 means nothing
        // was prepended, so the scroll is left alone.
        val insertedCount = assistantFeed.loadOlder()
        if (insertedCount > 0) {
            // Keep the previously first visible message in view after older ones are prepended.
            listState.scrollToItem(insertedCount)
        }
    }
}
