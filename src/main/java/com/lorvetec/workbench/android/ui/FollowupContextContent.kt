/*
 * Renders the context block of a followup item inside a column: a main line, then up to three
 * optional labelled lines, all read from the item's context map.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

private class FollowupContextContent(
    private val current: HopuFollowupItemDetailDTO,
) {
    @Composable
    fun ColumnScope.Content() {
        // Falls back to the item message only when the "what" key is absent; an empty "what" value
        // still wins and shows as blank text.
        Text(
            current.context["what"] ?: current.message,
            color = hopuInk,
            fontSize = 13.5.sp,
            lineHeight = 21.sp,
        )
        // Each optional line appears only when its key is present and non-empty; only the evidence
        // line is set off by a divider with 8 dp gaps.
        current.context["evidence"]?.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(8.dp))
            FollowupDivider()
            Spacer(Modifier.height(8.dp))
            Text("依据：$it", color = hopuWarmGrayDeep, fontSize = 12.sp, lineHeight = 18.sp)
        }
        current.context["suggest"]?.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(5.dp))
            Text("建议：$it", color = hopuPrimary, fontSize = 12.sp, lineHeight = 18.sp)
        }
        current.context["tellWho"]?.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(5.dp))
            Text("要转告：$it", color = hopuWarmGrayDeep, fontSize = 12.sp)
        }
    }
}
