/*
 * Exposes a ScrollState's current maximum scroll offset as a plain Int-returning function.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.ScrollState

private class QuickNoteScrollMaxValue(
    private val scrollState: ScrollState,
) : () -> Int {
    override fun invoke(): Int = scrollState.maxValue
}
