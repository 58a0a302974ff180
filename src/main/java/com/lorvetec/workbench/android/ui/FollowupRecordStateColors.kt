/*
 * Holds an ink color and a fill color, compared and copied by value as a data class.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.graphics.Color

data class FollowupRecordStateColors(val ink: Color, val fill: Color)
