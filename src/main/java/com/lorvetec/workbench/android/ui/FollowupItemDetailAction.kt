/*
 * Click callback that passes this item's itemId, with the shared detail-id state, to
 * setDetailItemId.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFollowupBoardItemDTO

/** 打开详情回调。 */
internal class FollowupItemDetailAction(
  private val item: HopuFollowupBoardItemDTO,
  private val detailItemId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    setDetailItemId(detailItemId, item.itemId)
  }
}
