/*
 * Semantics lambda assigning the resync button a fixed content description string it can be found
 * by.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private val FullMouthResyncSemantics: (SemanticsPropertyReceiver) -> Unit =
    { it.contentDescription = "fullMouth.resync.button" }
