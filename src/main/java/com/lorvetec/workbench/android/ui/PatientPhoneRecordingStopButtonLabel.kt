/*
 * Renders the stop-recording button caption, switching to a stopping label while isStopping is
 * true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PatientPhoneRecordingStopButtonLabel(
    isStopping: Boolean,
) {
    // The small fixed size and single line keep the caption compact inside the row.
    Text(
        if (isStopping) "停止中" else "停止录音",
        fontSize = 11.sp,
        lineHeight = 14.sp,
        maxLines = 1,
    )
}
