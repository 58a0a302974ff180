/*
 * Edit callback for a single threshold item: each new text value goes into the shared draft map
 * under that item's key, replacing any earlier text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.lorvetec.workbench.android.api.HopuMonthlyThresholdItemDTO

internal class MonthlyThresholdValueChanged(
    private val draft: SnapshotStateMap<String, String>,
    private val item: HopuMonthlyThresholdItemDTO,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        draft[item.key] = newValue
    }
}
