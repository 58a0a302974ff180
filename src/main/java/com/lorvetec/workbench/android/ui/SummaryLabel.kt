/*
 * Renders one lazy-list line summarising the preview's source system, the total rows pulled, the
 * importable rows, and how many keys the caller currently has selected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewDTO

// 外部同步预览中的来源与条数摘要。
class SummaryLabel(
    private val preview: HopuExternalSyncPreviewDTO,
    private val selectedKeys: Set<String>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The selected count is just selectedKeys.size, so it changes only when the caller passes
        // a new set. For example, with 10 pulled and 7 importable, select-all shows 7 selected.
        Text(
            "来源：${preview.sourceSystem} · 拉取 ${preview.total} 条，可导入 ${preview.selectable} 条，已选 ${selectedKeys.size} 条",
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .testTag("visitFlow.externalSync.summary"),
            color = hopuWarmGray,
            style = hopuFontSettingsContent,
        )
    }
}
