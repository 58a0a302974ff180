package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The outcome of an operation, with one button that dismisses it; [contentDescription] tags that button. */
@Composable
internal fun IosOperationNoticeDialog(
    message: String,
    onDismiss: () -> Unit,
    title: String = "提示",
    detail: String? = null,
    contentDescription: String = "operation.notice.button",
) {
    HopuConfirmationDialog(
        title = title,
        message = message,
        confirmLabel = "知道了",
        confirmTag = contentDescription,
        onDismiss = onDismiss,
        onConfirm = onDismiss,
        showCancel = false,
    ) {
        detail?.let { Text(it, color = hopuWarmGray, style = hopuFontFootnote) }
    }
}

/** Asks before a destructive step; the two content descriptions tag the cancel and confirm buttons. */
@Composable
internal fun IosConfirmationDialog(
    title: String,
    message: String,
    cancelContentDescription: String,
    confirmContentDescription: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String = "确认",
) {
    HopuConfirmationDialog(
        title = title,
        message = message,
        confirmLabel = confirmLabel,
        confirmTag = confirmContentDescription,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        cancelTag = cancelContentDescription,
    )
}
