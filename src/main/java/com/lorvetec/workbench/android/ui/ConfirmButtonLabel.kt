package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Confirm label uses the same compact dialog scale as the cancel label.
@Composable
internal fun RowScope.ConfirmButtonLabel(confirmLabel: String) =
    Text(
        text = confirmLabel,
        fontSize = CompactDialogFontSize,
        fontWeight = FontWeight.SemiBold,
    )
