/*
 * Holds one dashboard stage's code, raw value, accepted alias strings and display tint.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Color

internal data class DashboardStageDefinition(
    val code: String,
    val rawValue: String,
    val aliases: Set<String>,
    val tint: Color
)
