/*
 * Draws the close button's text, coloured hopuPrimary when closing is enabled and
 * hopuWarmGrayLight otherwise.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CloseButtonLabel(private val closeEnabled: Boolean) :
    @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(textButtonScope: RowScope) {
        Text(
            "关闭",
            color = if (closeEnabled) hopuPrimary else hopuWarmGrayLight,
            style = hopuFontBody,
        )
    }
}
