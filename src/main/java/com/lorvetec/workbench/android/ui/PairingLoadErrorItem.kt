/*
 * Shows a load error message in a list item, together with a retry action that increments the
 * shared refreshVersion counter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class PairingLoadErrorItem(
    private val message: String,
    private val refreshVersion: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // remember keeps the first callback across recompositions. That callback stays tied to the
        // refreshVersion state passed in at the time.
        val onRetry = remember { PairingErrorRetry(refreshVersion) }
        PairingLoadErrorCard(message, onRetry)
    }
}
