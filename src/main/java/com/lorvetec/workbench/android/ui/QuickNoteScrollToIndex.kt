/*
 * Wraps a ScrollState as a suspending function that jumps straight to the given scroll position,
 * without animation.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.ScrollState

private class QuickNoteScrollToIndex(
    private val scrollState: ScrollState,
) : suspend (Int) -> Unit {
    override suspend fun invoke(index: Int) {
        scrollState.scrollTo(index)
    }
}
