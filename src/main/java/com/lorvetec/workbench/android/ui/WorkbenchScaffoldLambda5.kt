/*
 * Label “同步明日” (Sync tomorrow), using the same hopuFontSettingsContent style as the sync-today
 * label.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val syncTomorrowLabel: @Composable() (() -> Unit) = { Text("同步明日", style = hopuFontSettingsContent) }
