/*
 * Filter icon using the FilterDecreaseCircle symbol tinted hopuInk, with “筛选” (Filter) as its
 * content description.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

internal val filterIcon: @Composable() (() -> Unit) = {
                HopuIcon(
                    IosSymbols.FilterDecreaseCircle,
                    contentDescription = "筛选",
                    tint = hopuInk
                )
            }
