/*
 * Gives each of three tones a crown fill, root fill and stroke colour, all built from shared
 * palette colours on each property read.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Color

internal enum class ToothTone {
    Marked,
    Treated,
    Plain;

    val crownFill: Color
        get() = when (this) {
            Marked -> hopuPrimary
            Treated -> hopuSuccess
            Plain -> hopuWarmGray.copy(alpha = 0.22f)
        }

    /**
     * Roots reuse the crown's base colour at lower alpha (0.48, 0.44, 0.14), so they draw lighter
     * than crowns.
     */
    val rootFill: Color
        get() = when (this) {
            Marked -> hopuPrimary.copy(alpha = 0.48f)
            Treated -> hopuSuccess.copy(alpha = 0.44f)
            Plain -> hopuWarmGray.copy(alpha = 0.14f)
        }

    /**
     * Strokes use the deeper palette variants at 0.35 alpha; Plain uses 0.32.
     */
    val stroke: Color
        get() = when (this) {
            Marked -> hopuPrimaryDeep.copy(alpha = 0.35f)
            Treated -> hopuSuccessDeep.copy(alpha = 0.35f)
            Plain -> hopuWarmGray.copy(alpha = 0.32f)
        }
}
