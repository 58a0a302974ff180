package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuFollowupBoardItemDTO

/**
 * Row content for a LazyColumn: one FollowupCard per entry, in list order.
 */
internal class FollowupPlanLazyColumnContent(
    private val items: List<HopuFollowupBoardItemDTO>,
    private val searching: Boolean,
    private val detailItemIdDelegate: MutableState<String?>,
    private val feedbackItemIdDelegate: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = items
        val searching = searching
        val detailItemId = detailItemIdDelegate
        val feedbackItemId = feedbackItemIdDelegate
        // If FollowupPlanItemKeyFunction is null, no key is passed and rows are tracked by
        // position alone.
        lazyColumn.items(
            count = list.size,
            key = FollowupItemsKeyAt({ FollowupPlanScreenItemIdSelector(it as HopuFollowupBoardItemDTO) }, list),
            contentType = FollowupItemsContentTypeAt(FollowupItemsDefaultContentType, list),
        ) { index ->
            val item = list[index]
            // The cards get the state holders themselves, not their current values.
            FollowupCard(
                item,
                FollowupItemDetailAction(item, detailItemId),
                FollowupItemFeedbackAction(item, feedbackItemId),
                searching,
            )
        }
    }
}
