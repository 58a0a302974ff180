package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuFollowupBoardItemDTO

/** LazyItems 的 key 选择器（稳定 itemId）。 */
internal val FollowupPlanScreenItemIdSelector: (HopuFollowupBoardItemDTO) -> Any =
  HopuFollowupBoardItemDTO::itemId
