/*
 * Renders the display label for one checkup target key.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.lorvetec.workbench.android.api.HopuBusinessCheckupTargetsDTO

@Composable
internal fun CheckupLabelText(current: HopuBusinessCheckupTargetsDTO, key: String) {
    // Falls back to the raw key when no label exists.
    Text(current.labels[key] ?: key)
}
