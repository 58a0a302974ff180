/*
 * Renders a full-width tappable row with a checkbox and a label that switches between selecting
 * every importable key and selecting none. The row holds no state of its own: allSelected and the
 * key set come from the caller. Each tap reports the new set through onSelectedKeysChange, so the
 * display changes only after the caller recomputes allSelected and recomposes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 外部同步预览中的全选 / 取消全选按钮。
class SelectAllButton(
    private val canEdit: Boolean,
    private val selectableKeys: Set<String>,
    private val onSelectedKeysChange: (Set<String>) -> Unit,
    private val allSelected: Boolean,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Tapping the row inverts allSelected: when it is true the row reports an empty set,
        // otherwise it reports the whole selectableKeys set. The row is disabled when editing is
        // off or selectableKeys is empty.
        Surface(
            onClick = {
                onSelectedKeysChange(if (allSelected) emptySet() else selectableKeys)
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("visitFlow.externalSync.selectAll.button"),
            enabled = canEdit && selectableKeys.isNotEmpty(),
            shape = RoundedCornerShape(14.dp),
            color = Color.White,
            shadowElevation = 0.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox acts on the checked value Compose hands it rather than reading
                // allSelected. Because that value is the opposite of the displayed state, its
                // result matches a row tap. It uses the same enable rule as the row.
                Checkbox(
                    checked = allSelected,
                    onCheckedChange = { checked ->
                        onSelectedKeysChange(if (checked) selectableKeys else emptySet())
                    },
                    enabled = canEdit && selectableKeys.isNotEmpty(),
                    colors = CheckboxDefaults.colors(
                        checkedColor = hopuPrimary,
                        uncheckedColor = hopuPrimary,
                        checkmarkColor = Color.White,
                    ),
                )
                // The label reads as cancel-select-all while everything is selected and as
                // select-all-importable otherwise. It turns light grey under the same condition
                // that disables both controls.
                Text(
                    if (allSelected) "取消全选" else "全选可导入名单",
                    color = if (canEdit && selectableKeys.isNotEmpty()) hopuPrimary else hopuWarmGrayLight,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
