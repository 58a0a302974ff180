/*
 * Turns a list of followup board items into rows of a lazy column. An instance is invoked with a
 * LazyListScope and adds one row per item, and each row draws a FollowupCard. Each card gets two
 * actions built from its own item and one of the two shared MutableState holders, plus the same
 * searching flag.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuFollowupBoardItemDTO

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance be passed wherever a
 * LazyListScope.() -> Unit content lambda is expected, because Kotlin treats the two types as the
 * same.
 */
internal class FollowupPlanLazyColumnContent(
    private val items: List<HopuFollowupBoardItemDTO>,
    private val searching: Boolean,
    private val detailItemIdDelegate: MutableState<String?>,
    private val feedbackItemIdDelegate: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Each row is keyed by its itemId (FollowupPlanScreenItemIdSelector), so rows are tracked
        // by item rather than by position.
        lazyColumn.items(
            count = items.size,
            key = FollowupItemsKeyAt({ FollowupPlanScreenItemIdSelector(it as HopuFollowupBoardItemDTO) }, items),
            contentType = FollowupItemsContentTypeAt(FollowupItemsDefaultContentType, items),
        ) { index ->
            val item = items[index]
            // The item is read from the same list by index, so the key, the content type and the
            // card all describe one entry. Count is items.size, so the index stays in range.
            FollowupCard(
                item,
                FollowupItemDetailAction(item, detailItemIdDelegate),
                FollowupItemFeedbackAction(item, feedbackItemIdDelegate),
                searching,
            )
        }
    }
}
