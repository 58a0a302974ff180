/*
 * Renders the decision section of a follow-up item detail inside a column. If the item has a why
 * value, it delegates to FollowupCareWhyRows together with the treatments. Otherwise it shows the
 * treatments joined by " · ", followed by the decision reason under a divider. Skipped evidence is
 * then added independently of that branch.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO
import com.lorvetec.workbench.android.api.HopuFollowupSkippedBasisDTO

@Composable
private fun ColumnScope.followupDecisionContent(
    current: HopuFollowupItemDetailDTO,
    skipped: HopuFollowupSkippedBasisDTO?,
) {
    // Reading why into a local lets the null check smart-cast it for FollowupCareWhyRows.
    val why = current.why
    when {
        why != null -> {
            FollowupCareWhyRows(why, current.treatments)
        }
        else -> {
            // Each part of this fallback is shown only when its data is non-empty, so an item with
            // neither treatments nor a reason renders nothing here.
            if (current.treatments.isNotEmpty()) {
                Text("做了什么　${current.treatments.joinToString(" · ")}", color = hopuInk, fontSize = 13.sp)
            }
            if (current.decisionReason.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                FollowupDivider()
                Spacer(Modifier.height(8.dp))
                Text("为什么建这条", color = hopuPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Text(current.decisionReason, color = hopuWarmGrayDeep, fontSize = 12.sp, lineHeight = 19.sp)
            }
        }
    }

    // Skipped evidence appears only for no-draft items that also received a skipped basis; a null
    // skipped adds nothing.
    if (current.isNoDraft) {
        skipped?.let {
            FollowupSkippedEvidence(it.evidence)
        }
    }
}
