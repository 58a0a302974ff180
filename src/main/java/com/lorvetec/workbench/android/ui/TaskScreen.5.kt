package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvetec.workbench.android.api.HopuApiException

@Composable
private fun ParallelConsultationTaskAbandonDialog(
    reason: String,
    working: Boolean,
    onReasonChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Outside taps and back presses are ignored while a submission is running, so the dialog
    // cannot be closed mid-request. The close and cancel buttons are disabled for the same reason.
    Dialog(
        onDismissRequest = {
            if (!working) {
                onDismiss()
            }
        }
    ) {
        Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
            // Every exit path clears focus before calling back, so the text area gives up focus
            // first.
            val focus = LocalFocusManager.current
            TaskDialogFrame(top = {
                TaskDialogHeader(title = "放弃任务单") {
                    TaskDialogIconButton(
                        HopuWorkbenchIcons.Close,
                        "关闭",
                        enabled = !working,
                        onClick = {
                            focus.clearFocus()
                            onDismiss()
                        }
                    )
                }
            }, bottom = {
                TaskDialogActions {
                    TaskDialogSecondaryButton(
                        "取消",
                        enabled = !working,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            focus.clearFocus()
                            onDismiss()
                        }
                    )
                    TaskDialogPrimaryButton(
                        if (working) "正在提交..." else "确认放弃",
                        enabled = !working,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            focus.clearFocus()
                            onConfirm()
                        }
                    )
                }
            }, content = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("确认放弃该并行就诊任务单？", fontSize = 14.sp, lineHeight = 20.sp)
                    TaskDialogLabeledArea("放弃原因（必填）") {
                        // The keyboard's done action confirms just like the primary button.
                        TaskDialogFormTextArea(
                            value = reason,
                            onValueChange = onReasonChange,
                            placeholder = "请输入放弃原因",
                            height = 148.dp,
                            enabled = !working,
                            onDone = {
                                focus.clearFocus()
                                onConfirm()
                            }
                        )
                    }
                }
            })
        }
    }
}

/**
 * Returns null for any error that is not a visit-task completion conflict, so callers can handle
 * it another way. A message such as "任务已完成" becomes "任务已完成，列表已更新". A blank message falls back to a
 * fixed text.
 */
internal fun visitTaskConflictMessage(error: Throwable): String? {
    val apiException = error as? HopuApiException ?: return null
    if (!apiException.isVisitTaskCompletionConflict()) {
        return null
    }
    val message = apiException.message.trim()
    return if (message.isEmpty()) {
        "该任务已由其他人完成，列表已更新"
    } else {
        "$message，列表已更新"
    }
}

/**
 * Only these two values map; any other value, including null, gives null.
 */
private fun String?.toConsultationDecision(): String? = when (this) {
    "consultation" -> "enter"
    "checkout_departure" -> "skip"
    else -> null
}

@Composable
fun TaskOwnerSelectionDialog(
    ownOwner: String,
    ownerOptions: List<String>,
    selectedOwner: String?,
    isLoading: Boolean,
    loadError: String?,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String?) -> Unit
) {
    // Order is fixed: "本人" first (only when ownOwner is not blank), then "全部" with a null value,
    // then the other owners. For example, ownOwner "A" and options [A, B] give [本人→A, 全部→null,
    // B→B]. Duplicates in ownerOptions are kept.
    val options = buildList<Pair<String, String?>> {
        if (ownOwner.isNotBlank()) {
            add("本人" to ownOwner)
        }
        add("全部" to null)
        ownerOptions
            .filter { owner -> owner != ownOwner }
            .forEach { owner -> add(owner to owner) }
    }
    // The platform default width is turned off, so the 20dp side padding sets the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            TaskOwnerSelectionDialogContent(
                isLoading = isLoading,
                loadError = loadError,
                options = options,
                onRetry = onRetry,
                onSelect = onSelect,
                selectedOwner = selectedOwner
            )
        }
    }
}

@Composable
private fun TaskOwnerSelectionDialogContent(
    isLoading: Boolean,
    loadError: String?,
    options: List<Pair<String, String?>>,
    onRetry: () -> Unit,
    onSelect: (String?) -> Unit,
    selectedOwner: String?,
) {
}
