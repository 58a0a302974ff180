/*
 * Renders the date part of a fixed-pairing editor inside a column: a start-date field, a switch
 * for whether an end date is set, an end-date field, and a hint line. All three values live in
 * MutableState objects the caller passes in. Each input writes back into its state through a small
 * handler object. The end-date field depends on the switch state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class FixedPairingEditorSheetContent(
    private val effectiveFrom: MutableState<String>,
    private val effectiveTo: MutableState<String>,
    private val hasEffectiveTo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        PairingDateField(
            label = "开始日期",
            value = effectiveFrom.value,
            compact = false,
            onChange = remember(effectiveFrom) { EffectiveFromChangeHandler(effectiveFrom) },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "设置结束日期",
                color = hopuInk,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            Switch(
                checked = hasEffectiveTo.value,
                onCheckedChange = remember(hasEffectiveTo) { HasEffectiveToChangeHandler(hasEffectiveTo) },
            )
        }
        // While hasEffectiveTo is false, the end-date field is not composed at all, whatever
        // effectiveTo currently holds.
        if (hasEffectiveTo.value) {
            PairingDateField(
                label = "结束日期",
                value = effectiveTo.value,
                compact = false,
                onChange = remember(effectiveTo) { EffectiveToChangeHandler(effectiveTo) },
            )
        }
        // The hint is always shown, whether or not the end-date switch is on.
        Text(
            text = "结束日期可不填，表示长期有效。新增下一条搭配时，系统会自动结束上一条。",
            color = hopuWarmGray,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}
