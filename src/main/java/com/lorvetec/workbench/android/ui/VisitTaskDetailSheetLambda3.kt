/*
 * Draws row content for opening recording details: a 14 dp waveform-microphone icon, a 6 dp
 * spacer, then the label “查看录音详情” (View recording details) in bold caption style.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means callers must invoke it inside a Row-scoped slot, such as a button's
 * content.
 */
internal val viewRecordingDetailContent: @Composable() (RowScope.() -> Unit) = {
                HopuIcon(IosSymbols.WaveformBadgeMic, null, Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text(
                    "查看录音详情",
                    fontWeight = FontWeight.Bold,
                    style = hopuFontCaption
                )
            }
