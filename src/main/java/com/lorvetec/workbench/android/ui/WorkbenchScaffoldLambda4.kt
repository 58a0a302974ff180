/*
 * Label “同步今日” (Sync today) drawn in the hopuFontSettingsContent text style.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val syncTodayLabel: @Composable() (() -> Unit) = { Text("同步今日", style = hopuFontSettingsContent) }
