/*
 * Picks the text of a load-more row: a loading label while a transcript page is being fetched,
 * otherwise a prompt.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class LoadMoreLabel(
    private val isLoadingTranscriptPage: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (isLoadingTranscriptPage) "加载中…" else "加载更多")
    }
}
