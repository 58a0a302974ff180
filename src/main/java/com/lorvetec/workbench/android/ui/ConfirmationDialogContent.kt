/*
 * Lays out a compact confirmation dialog body: a title, an optional message, optional caller
 * content, then a right-aligned button row with an optional cancel text button and a filled
 * confirm button. Callbacks, enabled flags and test tags pass straight from the parameters to the
 * buttons, whose labels come from CancelButtonLabel and ConfirmButtonLabel at the same compact
 * font size.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ConfirmationDialogContent(
    title: String,
    message: String,
    content: (@Composable ColumnScope.() -> Unit)?,
    showCancel: Boolean,
    cancelTag: String?,
    onDismiss: () -> Unit,
    dismissEnabled: Boolean,
    confirmTag: String,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean,
    cancelLabel: String,
    confirmLabel: String,
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = title,
            color = hopuInk,
            fontSize = CompactDialogFontSize,
            fontWeight = FontWeight.SemiBold,
            lineHeight = CompactDialogLineHeight,
        )
        // A blank or whitespace-only message is skipped entirely, so no empty text or extra 12.dp
        // gap appears below the title.
        if (message.isNotBlank()) {
            Text(
                text = message,
                color = hopuWarmGray,
                fontSize = CompactDialogFontSize,
                lineHeight = CompactDialogLineHeight,
            )
        }
        // Caller content runs in this Column's scope and so gets the same 12.dp spacing; a null
        // lambda adds nothing.
        content?.invoke(this)
        // Using spacedBy with Alignment.End packs the buttons to the right with 8.dp between them;
        // when cancel is hidden, the confirm button sits alone at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showCancel) {
                // The cancel button is tagged only when cancelTag is non-null; otherwise the plain
                // Modifier adds nothing.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .height(40.dp)
                        .then(if (cancelTag != null) Modifier.testTag(cancelTag) else Modifier),
                    enabled = dismissEnabled,
                ) {
                    CancelButtonLabel(cancelLabel)
                }
            }
            // Confirm is always shown and tagged; when disabled it shows the primary colour at 16%
            // alpha with warm-gray text, and zero vertical padding keeps the label inside the
            // fixed 40.dp height.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .height(40.dp)
                    .testTag(confirmTag),
                enabled = confirmEnabled,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = hopuPrimary,
                    contentColor = Color.White,
                    disabledContainerColor = hopuPrimary.copy(alpha = 0.16f),
                    disabledContentColor = hopuWarmGray,
                ),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
            ) {
                ConfirmButtonLabel(confirmLabel)
            }
        }
    }
}
