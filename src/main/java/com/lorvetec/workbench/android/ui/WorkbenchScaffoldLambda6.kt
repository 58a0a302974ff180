/*
 * Voice-meeting icon tinted hopuInk, with “语音开会” (Voice meeting) as its content description.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

internal val voiceMeetingIcon: @Composable() (() -> Unit) = { HopuIcon(IosSymbols.WaveformCircle, contentDescription = "语音开会", tint = hopuInk) }
