/*
 * Lays out a screen's scrollable list as a lazy column with 16dp side padding, 30dp bottom
 * padding, 14dp gaps between items and a test tag built from the title; the caller owns the list
 * state, and the header, loading flag and content are passed on to ListContentItems to build the
 * items.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * toolbarActions is never drawn here; it only decides the top padding.
 */
@Composable
internal fun ScreenListContent(
    title: String,
    modifier: Modifier,
    topContentPadding: Dp,
    toolbarActions: (@Composable () -> Unit)?,
    header: @Composable () -> Unit,
    loading: Boolean,
    resolvedListState: LazyListState,
    content: LazyListScope.() -> Unit
) {
    // For example, a 24dp inset with actions gives 10dp, while a 6dp inset stays 6dp.
    LazyColumn(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .padding(
                // With toolbar actions present the top inset is capped at 10dp.
                top = if (toolbarActions == null) topContentPadding else minOf(topContentPadding, 10.dp),
                bottom = 30.dp
            )
            .testTag("screenList.$title"),
        state = resolvedListState,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ListContentItems(header, loading, content)
    }
}
