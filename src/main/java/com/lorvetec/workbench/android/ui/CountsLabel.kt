/*
 * Renders one lazy-list line that shows how many previewed records would be added and how many
 * would be updated. Both numbers are read from the preview's counts map.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewDTO

// 外部同步预览中的新增 / 更新数量。
class CountsLabel(
    private val preview: HopuExternalSyncPreviewDTO,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // A key missing from counts shows as 0. For example, a map holding only ready=3 renders an
        // add count of 3 and an update count of 0.
        Text(
            "新增 ${preview.counts["ready"] ?: 0} · 更新 ${preview.counts["update"] ?: 0}",
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .testTag("visitFlow.externalSync.counts"),
            color = hopuWarmGray,
            fontWeight = FontWeight.SemiBold,
            style = hopuFontSettingsContent,
        )
    }
}
