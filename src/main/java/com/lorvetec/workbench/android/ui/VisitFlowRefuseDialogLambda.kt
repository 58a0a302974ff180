/*
 * Renders the body of a confirmation dialog for giving up a capture task: a header with an icon
 * and title, a note panel, a reason text field, cancel and confirm buttons, and a hint shown while
 * no reason has been entered. The class keeps a fixed snapshot of state and callbacks, and
 * `invoke` draws it. The reason text is held by the caller: edits go out through `onReasonChange`,
 * and only a new instance with the updated `reason` shows them. `working` locks the field and the
 * cancel button. The confirm button depends only on `canConfirm`.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank

/**
 * Every property is a read-only val, so showing a changed reason or working state needs a new
 * instance built by the caller.
 */
internal class VisitFlowRefuseDialogLambda(
    private val working: Boolean,
    private val reason: String,
    private val onReasonChange: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val canConfirm: Boolean,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 36dp circular badge tinted with the primary color at 11% alpha, so the icon
                // drawn by `refuseIconContent` sits on a faint disc.
                Surface(
                    modifier = Modifier.size(36.dp),
                    shape = CircleShape,
                    color = hopuPrimary.copy(alpha = 0.11f),
                ) {
                    refuseIconContent()
                }
                // `weight(1f)` gives the title column all of the row width left after the 36dp
                // badge and the 12dp gap, so long titles wrap rather than push the badge out.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        text = "确认放弃拍摄",
                        color = hopuInk,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "全景片任务",
                        color = hopuPrimary,
                        style = hopuFontCaption,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = hopuPrimary.copy(alpha = 0.07f),
            ) {
                refuseNoteContent()
            }
            // The field is controlled: it always shows `reason`, and each keystroke is passed only
            // to `onReasonChange`. While `working` is true it is disabled and drawn with the faded
            // container and border colors set below. The test tag gives UI tests a stable handle.
            OutlinedTextField(
                value = reason,
                onValueChange = onReasonChange,
                enabled = !working,
                textStyle = hopuFontSettingsContent,
                label = reasonLabel,
                placeholder = reasonPlaceholder,
                minLines = 2,
                modifier = Modifier.fillMaxWidth().testTag("visitFlow.fullMouth.refuse.reason"),
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    disabledContainerColor = Color.White.copy(alpha = 0.72f),
                    focusedBorderColor = hopuPrimary,
                    unfocusedBorderColor = hopuWarmGray.copy(alpha = 0.34f),
                    disabledBorderColor = hopuWarmGray.copy(alpha = 0.18f),
                    focusedLabelColor = hopuPrimary,
                    cursorColor = hopuPrimary,
                ),
            )
            // Top alignment keeps both 40dp buttons level even if one label grows taller.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel is disabled whenever `working` is true, so the dialog cannot be dismissed
                // through this button while a submission is running.
                OutlinedButton(
                    onClick = onDismiss,
                    enabled = !working,
                    modifier = Modifier.weight(1f).height(40.dp).testTag("visitFlow.fullMouth.refuse.cancel"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = hopuPrimary,
                    ),
                    border = BorderStroke(
                        1.dp,
                        hopuPrimary.copy(alpha = 0.28f),
                    ),
                ) {
                    cancelLabel()
                }
                // The weights split the width left after the 12dp gap in the ratio 1.45 to 1. For
                // a 300dp row, 288dp remain, so confirm gets about 170dp and cancel about 118dp.
                // Enablement comes only from `canConfirm` and is not checked against `working` or
                // the reason here.
                Button(
                    onClick = onConfirm,
                    enabled = canConfirm,
                    modifier = Modifier.weight(1.45f).height(40.dp).testTag("visitFlow.fullMouth.refuse.confirm"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = hopuPrimary,
                        contentColor = Color.White,
                        disabledContainerColor = hopuPrimary.copy(alpha = 0.14f),
                        disabledContentColor = hopuWarmGrayLight,
                    ),
                ) {
                    // Passing `working` lets the label change while a submission is running.
                    VisitFlowRefuseConfirmLabel(working = working)
                }
            }
            // `isBlank` is true for an empty or whitespace-only reason, so the hint below the
            // buttons stays visible until real text is typed.
            if (reason.isBlank()) {
                Text(
                    text = "填写原因后即可确认提交",
                    color = hopuWarmGray,
                    style = hopuFontCaption,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
