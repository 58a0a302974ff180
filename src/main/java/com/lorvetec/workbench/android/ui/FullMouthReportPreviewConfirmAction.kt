/*
 * Shows the full-mouth report's PDF-preview action: an optional red error line and a text button
 * that invokes the caller's callback; the caller owns the error text and the opening flag.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun FullMouthReportPreviewConfirmAction(
    previewError: String,
    pdfOpening: Boolean,
    onOpenPdfPreview: () -> Unit,
) {
    // Empty or whitespace-only errors show nothing.
    if (previewError.isNotBlank()) {
        Text(previewError, color = Color.Red, style = hopuFontFootnote)
    }
    // Disabled while pdfOpening, blocking repeat taps during generation.
    TextButton(
        onClick = onOpenPdfPreview,
        modifier = Modifier.testTag("fullmouth.confirm.preview.pdf"),
        enabled = !pdfOpening,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
    ) {
        // Label text and color both follow pdfOpening.
        Text(
            if (pdfOpening) "正在生成 PDF…" else "查看 PDF 版报告",
            color = if (pdfOpening) hopuWarmGrayLight else hopuPrimary,
            fontWeight = FontWeight.SemiBold,
            style = hopuFontFootnote,
        )
    }
}
