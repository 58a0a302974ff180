/*
 * Menu icon tinted hopuInk, with “打开菜单” (Open menu) as its content description.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable

internal val menuIcon: @Composable() (() -> Unit) = { HopuIcon(IosSymbols.Menu, contentDescription = "打开菜单", tint = hopuInk) }
