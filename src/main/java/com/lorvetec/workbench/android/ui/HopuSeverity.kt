package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Color

/** Severity tones for destructive or warning text. */
enum class HopuSeverity(val color: Color) {
    Critical(Color(0xFFD93025)),
    Warning(Color(0xFFE8890C)),
    Info(hopuWarmGray),
}
