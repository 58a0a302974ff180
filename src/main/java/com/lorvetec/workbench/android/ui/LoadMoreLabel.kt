/*
 * Draws the load-more label inside a row, showing a loading message while a fetch is pending and
 * the remaining count otherwise.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.lorvetec.workbench.android.api.HopuProfileFactDTO

@Composable
internal fun RowScope.LoadMoreLabel(
    loading: MutableState<Boolean>,
    total: MutableState<Int>,
    facts: MutableState<List<HopuProfileFactDTO>>,
) {
    // Remaining is total minus facts already shown, e.g. total 50 with 20 loaded gives 还有 30 条;
    // reading both states here recomposes the label when either changes.
    Text(
        if (loading.value) "加载中…" else "加载更多（还有 ${total.value - facts.value.size} 条）",
        color = hopuPrimary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodySmall,
    )
}
