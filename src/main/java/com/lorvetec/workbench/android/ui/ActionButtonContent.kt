/*
 * Renders a card action's title as semibold text in the theme's medium label style, and is invoked
 * like a composable function from inside a row-shaped button body.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ActionButtonContent(
    private val action: XiaopuCardAction,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // The style is read from the current MaterialTheme typography.
        Text(
            action.title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
