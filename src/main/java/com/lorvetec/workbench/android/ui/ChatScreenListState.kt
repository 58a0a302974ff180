/*
 * Each call reads the list's current first visible index with the feed's hasMoreOlder and
 * loadingOlder flags, the triple that the load-older filter checks.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ChatScreenListState(
    private val listState: LazyListState,
    private val assistantFeed: AssistantFeedController,
) : () -> Triple<Int, Boolean, Boolean> {
    override fun invoke(): Triple<Int, Boolean, Boolean> =
        Triple(listState.firstVisibleItemIndex, assistantFeed.hasMoreOlder, assistantFeed.loadingOlder)
}
