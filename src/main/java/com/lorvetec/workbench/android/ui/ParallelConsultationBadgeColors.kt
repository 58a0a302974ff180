/*
 * Holds the foreground and background colors for drawing one badge.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Color

data class ParallelConsultationBadgeColors(
    val foreground: Color,
    val background: Color
)
