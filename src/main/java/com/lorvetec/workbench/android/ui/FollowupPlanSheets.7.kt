package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO
import com.lorvetec.workbench.android.api.followupRejectedMinute

@Composable
fun FollowupRejectedBanner(current: HopuFollowupItemDetailDTO) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(hopuFollowupTierRed.copy(alpha = 0.06f))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("followupPlan.detail.rejectedBanner"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Empty parts are filtered out before joining, so a blank rejectedBy leaves only the
            // fixed label with no dangling " · " separator. With a name present the text is "label
            // · name".
            val who = listOf("不该发", current.rejectedBy).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(who, color = hopuFollowupTierRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // The time is formatted only when rejectedAt is non-empty, so followupRejectedMinute
            // is never called with an empty string.
            if (current.rejectedAt.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    followupRejectedMinute(current.rejectedAt),
                    color = hopuFollowupTierRed.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                )
            }
        }
        // Empty label and note are skipped entirely rather than drawn as blank Text, so the 3.dp
        // spacedBy gap never adds stray space.
        if (current.rejectLabel.isNotEmpty()) {
            Text(current.rejectLabel, color = hopuFollowupTierRed, fontSize = 12.sp)
        }
        if (current.rejectNote.isNotEmpty()) {
            Text("「${current.rejectNote}」", color = hopuWarmGrayDeep, fontSize = 12.sp)
        }
    }
}

@Composable
fun FollowupBundleFollowerNote(note: String, sent: Boolean = false) {
    Column(
        modifier = Modifier.followupInsetBox().testTag("followupPlan.detail.bundleFollower"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(note, color = hopuInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(
            if (sent) "跟着那一条一起发的" else "发那一条就行，这张卡会跟着一起记已发",
            color = hopuWarmGray,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
