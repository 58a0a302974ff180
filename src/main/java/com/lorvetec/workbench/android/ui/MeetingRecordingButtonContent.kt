/*
 * Draws the icon and label of the recording button and picks both from whether activeSessionId
 * holds a session.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class MeetingRecordingButtonContent(
    private val activeSessionId: MutableState<String?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state here means the button recomposes when a recording starts or stops.
        HopuIcon(if (activeSessionId.value == null) IosSymbols.GraphicEq else IosSymbols.Stop, null, Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        // A null id means nothing is recording, so the label reads 开始; otherwise it reads 结束,
        // matching the icon choice above.
        Text(if (activeSessionId.value == null) "开始" else "结束", fontWeight = FontWeight.SemiBold, style = hopuFontSettingsContent)
    }
}
