/*
 * Click callback that passes this item's itemId, with the shared feedback-id state, to
 * setFeedbackItemId; the item is fixed at construction.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFollowupBoardItemDTO

/** 打开反馈回调。 */
internal class FollowupItemFeedbackAction(
  private val item: HopuFollowupBoardItemDTO,
  private val feedbackItemId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    setFeedbackItemId(feedbackItemId, item.itemId)
  }
}
