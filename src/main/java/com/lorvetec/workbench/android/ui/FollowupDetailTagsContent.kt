/*
 * Composable content emitting one item's tags: a title chip, a contact-channel label, and an
 * urgent overdue tag only when overdueDays is positive.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

internal class FollowupDetailTagsContent(
  private val current: HopuFollowupItemDetailDTO,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    FollowupTag(followupDetailTitleChip(current))
    // isGroupTarget wins over channelGroup, and any channel other than "wecom" gets the last
    // label.
    FollowupTag(
      if (current.isGroupTarget) {
        "企微服务群"
      } else if (current.channelGroup == "wecom") {
        "企微"
      } else {
        "手动联系"
      },
    )
    if (current.overdueDays > 0) {
      FollowupTag("逾期 ${current.overdueDays} 天", urgent = true)
    }
  }
}
