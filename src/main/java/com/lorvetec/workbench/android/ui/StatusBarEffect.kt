/*
 * Runs as a DisposableEffect body. It snapshots the window's status-bar color and, on API 29 and
 * above, its contrast enforcement. It then overrides both and hands the snapshot to
 * PreviousStatusBarRestore for dispose.
 */
package com.lorvetec.workbench.android.ui

import android.graphics.Color as AndroidColor
import android.os.Build
import android.view.View
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.WindowCompat

// Gives the dialog a white status bar with dark icons; the previous state is restored on dispose.
internal class StatusBarEffect(
    private val dialogWindow: Window?,
    private val dialogView: View,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The state is captured before any write, so the restore holds the original values; with a
        // null window every value stays null and nothing changes.
        val previousStatusBarColor = dialogWindow?.statusBarColor
        val previousStatusBarContrast =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) dialogWindow?.isStatusBarContrastEnforced else null
        // A dim amount of 0 removes the darkening behind the dialog; it is not captured, so
        // dispose leaves it at 0.
        dialogWindow?.setDimAmount(0f)
        dialogWindow?.statusBarColor = AndroidColor.WHITE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without this, the system may lay a contrast scrim over the white bar.
            dialogWindow?.isStatusBarContrastEnforced = false
        }
        dialogWindow?.let { window ->
            WindowCompat.getInsetsController(window, dialogView).isAppearanceLightStatusBars = true
        }

        return PreviousStatusBarRestore(
            previousStatusBarColor = previousStatusBarColor,
            previousStatusBarContrast = previousStatusBarContrast,
            dialogWindow = dialogWindow,
        )
    }
}
