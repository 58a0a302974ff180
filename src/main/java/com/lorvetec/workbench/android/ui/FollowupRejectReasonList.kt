/*
 * Draws one pill-shaped chip for each reject reason in the item detail, in list order. A chip
 * counts as selected when codeState holds its code, and that switches its fill, border, text color
 * and weight. Tapping a chip writes its code through FollowupRejectReasonAction, so only the chip
 * whose code matches codeState looks selected. All chips stop taking taps while submittingState is
 * true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

@Composable
internal fun FollowupRejectReasonList(
    detail: HopuFollowupItemDetailDTO,
    codeState: MutableState<String>,
    submittingState: MutableState<Boolean>,
) {
    detail.rejectReasons.forEach { reason ->
        val selected = codeState.value == reason.code
        Text(
            text = reason.label,
            modifier = Modifier
                .clip(CircleShape)
                .background(if (selected) hopuPrimary.copy(alpha = 0.08f) else hopuCard)
                .border(1.dp, if (selected) hopuPrimary else hopuFollowupHairline, CircleShape)
                .clickable(
                    enabled = !submittingState.value,
                    onClick = remember(reason) { FollowupRejectReasonAction(reason, codeState) },
                )
                .testTag("followupPlan.reject.${reason.code}")
                .padding(horizontal = 11.dp, vertical = 6.dp),
            color = if (selected) hopuPrimary else hopuWarmGrayDeep,
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
