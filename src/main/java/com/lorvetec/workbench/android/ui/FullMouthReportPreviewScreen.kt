package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Color

// Named palette values used by the full-mouth report preview. The rest of the
// file declares the composables that use them.

private val BrandColor = Color(0xFFC2502F)
private val BrandDeep = Color(0xFF8F3018)
private val MutedColor = Color(0xFF7C8894)
private val BrandTint = Color(0xFFFDF3EF)
private val BrandTintDeep = Color(0xFFF8E3DA)
private val BrandLine = Color(0xFFEED3C8)
private val LineColor = Color(0xFFDDE3E9)
private val Line2Color = Color(0xFFEEF1F5)
private val ChipBgColor = Color(0xFFF6F8FA)
private val FaintBgColor = Color(0xFFFCFDFD)
private val Ink2Color = Color(0xFF42505E)
private val StatRed = Color(0xFFB03A30)
private val StatRedBg = Color(0xFFFAF1EF)
private val StatRedLine = Color(0xFFE3C3BD)
private val StatSlate = Color(0xFF3F5A70)
private val StatSlateBg = Color(0xFFF1F4F7)
private val StatSlateLine = Color(0xFFD3DCE5)
/**
 * copy replaces the literal's FF alpha, so this line draws at 29% opacity and its visible shade
 * depends on the surface behind it.
 */
private val IosSeparator = Color(0xFF3C3C43).copy(alpha = 0.29f)
/**
 * At 6% alpha this block is only a faint wash of hopuWarmGray over its background.
 */
private val WarmGrayBlock = hopuWarmGray.copy(alpha = 0.06f)
