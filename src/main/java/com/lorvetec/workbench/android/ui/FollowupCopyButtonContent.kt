/*
 * Renders the trailing controls of a followup message row: optional draft badges, then a copy
 * action. The copy itself is delegated to FollowupCopyClick, which receives the clipboard, the
 * message and notice states and the current item; this class only decides which controls appear.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

private class FollowupCopyButtonContent(
    private val current: HopuFollowupItemDetailDTO,
    private val clipboard: ClipboardManager,
    private val messageState: MutableState<String>,
    private val noticeState: MutableState<String?>,
) {
    @Composable
    fun Content() {
        // Draft badges are shown only for items that are still open and not bundle followers.
        val draft = current.draft?.takeIf {
            !current.isDone && !current.isRejected && !current.isBundleFollower
        }
        // The 6 dp spacer belongs to the badges, so no gap comes before the copy action when there
        // is no draft.
        if (draft != null) {
            FollowupDraftBadges(draft = draft)
            Spacer(Modifier.width(6.dp))
        }
        // Copy is hidden for manual-contact items and bundle followers only; done or rejected
        // items still show it, unlike the badges.
        if (!current.isManualContact && !current.isBundleFollower) {
            Text(
                "复制",
                color = hopuPrimary,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = FollowupCopyClick(clipboard, messageState, current, noticeState))
                    .testTag("followupPlan.message.copy")
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
