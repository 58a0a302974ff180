/*
 * Wraps a detail layout so it gets a full-size white modifier padded inward by the safe-drawing
 * and navigation-bar insets.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private class DetailChromeContainer(
    private val detailChrome: @Composable (Modifier) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The background comes before the padding, so the white fills the area under the system
        // bars while the content stays inside the insets.
        detailChrome(
            Modifier
                .fillMaxSize()
                .background(Color.White)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .navigationBarsPadding()
        )
    }
}
