package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Dismiss label uses the compact dialog scale in the primary colour.
@Composable
internal fun RowScope.CancelButtonLabel(cancelLabel: String) =
    Text(
        text = cancelLabel,
        color = hopuPrimary,
        fontSize = CompactDialogFontSize,
        fontWeight = FontWeight.SemiBold,
    )
