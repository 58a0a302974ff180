package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The window chrome of a full-screen dialog: on a phone the dialog window's system bars take
 * [background]. The compose host draws a dialog inside the activity's window, which has no bars of
 * its own, so there is nothing to paint here.
 */
@Composable
fun HopuFullScreenDialogWindowChrome(@Suppress("UNUSED_PARAMETER") background: Color) = Unit
