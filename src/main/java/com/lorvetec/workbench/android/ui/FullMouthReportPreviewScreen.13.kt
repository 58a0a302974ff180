package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 统一报告行：左侧两位序号 + 右侧格子内容。
 * 非首行上方画一条分隔线；[highlight] 为 true 时加浅色底。
 */
@Composable
private fun BoxRow(index: Int, tint: Color, isFirst: Boolean, highlight: Boolean = false, content: @Composable () -> Unit) {
    Column {
        // The first row gets no divider, so nothing is drawn above the top row. The 13.dp start
        // inset matches the row's horizontal padding.
        if (!isFirst) HorizontalDivider(Modifier.padding(start = 13.dp), thickness = 1.dp, color = tint.copy(alpha = 0.16f))
        // The background comes before the padding, so the highlight also covers the padded area.
        Row(
            Modifier.fillMaxWidth().then(if (highlight) Modifier.background(hopuPrimary.copy(alpha = 0.06f)) else Modifier).padding(horizontal = 13.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                String.format("%02d", index + 1),
                Modifier.width(18.dp).alignByBaseline(),
                color = tint.copy(alpha = 0.55f), fontWeight = FontWeight.Bold, style = hopuFontCaption2,
            )
            // Box 统一"格子区"的边界基准；内层用当前行baseline对齐
            Box(Modifier.weight(1f).alignByBaseline()) {
                content()
            }
        }
    }
}

// ========== Badges ==========
// 表格用：极小的绿色圆底白色勾号
@Composable
private fun CheckBadge() {
    Box(Modifier.size(14.dp).background(hopuSuccess, CircleShape), contentAlignment = Alignment.Center) {
        // With a null content description, accessibility services do not announce the check icon.
        Icon(Icons.Filled.Check, null, Modifier.size(9.dp), tint = Color.White)
    }
}
