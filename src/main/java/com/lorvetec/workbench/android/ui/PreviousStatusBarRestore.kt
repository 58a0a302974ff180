/*
 * Undoes the status-bar change on dispose: each captured value that is non-null is written back to
 * the window, and contrast enforcement only on API 29 (Q) and above.
 */
package com.lorvetec.workbench.android.ui

import android.os.Build
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

internal class PreviousStatusBarRestore(
    private val previousStatusBarColor: Int?,
    private val previousStatusBarContrast: Boolean?,
    private val dialogWindow: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        previousStatusBarColor?.let { color -> dialogWindow?.statusBarColor = color }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            previousStatusBarContrast?.let { contrast -> dialogWindow?.isStatusBarContrastEnforced = contrast }
        }
    }
}
