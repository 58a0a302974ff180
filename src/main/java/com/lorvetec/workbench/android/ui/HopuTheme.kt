/*
 * Declares the top-level colour, gradient, text-style and spacing values that the ui package's
 * components read, such as hopuCard, hopuHairline and hopuFontSubheadline in the cards and
 * buttons.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// The workbench's colour and text-style tokens, one definition each.

val hopuPrimary = Color(0xFFB4532F)
val hopuPrimaryDeep = Color(0xFF8F3018)
val hopuAccent = Color(0xFFE67E22)
val hopuSecondary = Color(0xFF3F5A70)
val hopuInk = Color(0xFF1F2329)
val hopuWarmGray = Color(0xFF8A7D72)
val hopuWarmGrayDeep = Color(0xFF6E5E54)
val hopuWarmGrayLight = Color(0xFFF2EEEA)
val hopuBackground = Color(0xFFF7F5F2)
val hopuCard = Color(0xFFFFFFFF)
val hopuHairline = Color(0xFFE6E0DA)
val hopuBorderSubtle = Color(0xFFDDE3E9)
val hopuFieldBackground = Color(0xFFF6F8FA)
val hopuSystemGray6 = Color(0xFFF2F2F7)
/**
 * Color(Long) reads the top byte as alpha. Here 0x99 is 153/255, about 60% opacity, and the next
 * line's 0x4C is 76/255, about 30%.
 */
val hopuIosSecondaryLabel = Color(0x993C3C43)
val hopuIosTertiaryLabel = Color(0x4C3C3C43)
val hopuSuccess = Color(0xFF2E8B57)
val hopuSuccessDeep = Color(0xFF1E6B42)
val hopuDanger = Color(0xFFC23B3B)
val hopuInfo = Color(0xFF2F6FB5)
/**
 * This has the same value as hopuPrimaryDeep but is a separate token, so changing one leaves the
 * other alone. hopuFollowupTierRed and hopuDanger likewise share a value.
 */
val hopuReminderInk = Color(0xFF8F3018)
val hopuWarningDeep = Color(0xFFB45309)
val hopuWecom = Color(0xFF07C160)
val hopuWecomInk = Color(0xFF05733A)
val hopuFollowupBackground = Color(0xFFF7F8FA)
val hopuFollowupHairline = Color(0xFFE3E7EC)
val hopuFollowupInset = Color(0xFFF1F4F7)
val hopuFollowupTierRed = Color(0xFFC23B3B)
val hopuFollowupTierYellow = Color(0xFFC58A2E)
val hopuFollowupEvidence = Color(0xFF42505E)
val fullMouthSecondary = Color(0xFF7C8894)
/**
 * It is declared after the two colours it reads because top-level properties in one file
 * initialise in order. linearGradient's default start and end run it from the top-left to the
 * bottom-right of the drawn area.
 */
val hopuBrandGradient = Brush.linearGradient(listOf(hopuPrimary, hopuPrimaryDeep))

/**
 * Sizes are in sp, so text scales with the user's font setting. A fontWeight passed directly to
 * Text overrides the weight in these styles.
 */
val hopuFontBody = TextStyle(fontSize = 17.sp, lineHeight = 22.sp)
val hopuFontCallout = TextStyle(fontSize = 16.sp, lineHeight = 21.sp)
val hopuFontSubheadline = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
val hopuFontFootnote = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
val hopuFontCaption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
val hopuFontCaption2 = TextStyle(fontSize = 11.sp, lineHeight = 13.sp)
val hopuFontHeadline = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
val hopuFontTitle2 = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold)
val hopuFontButton = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)
val hopuFontSettingsContent = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
// Spacing steps (ui/VisitFlowConsultantSelectionDialogContent).
val hopuSpacing4 = androidx.compose.ui.unit.Dp(4f)
/**
 * Dp(8f) holds the same value as 8.dp.
 */
val hopuSpacing8 = androidx.compose.ui.unit.Dp(8f)
val hopuSpacing12 = androidx.compose.ui.unit.Dp(12f)
