/*
 * Fills a button row's content from two shared state holders. While a completion is queued, it
 * shows a small white spinner, a 6dp gap and an uploading-and-completing message. Otherwise it
 * shows one text that reads as either submitting or done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VisitInlineRecordingButtonLabel(
    private val completionQueued: MutableState<Boolean>,
    private val submittingAction: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // The queued flag is checked first, so once it is true the submitting label never appears,
        // whatever submittingAction holds.
        if (completionQueued.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text =
                    "正在上传并完成咨询…",
            )
        } else {
            // Any non-null action name counts as submitting, and the name itself is not shown.
            Text(
                text =
                    if (submittingAction.value != null) "提交中"
                    else "完成",
            )
        }
    }
}
