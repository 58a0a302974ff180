/*
 * A retry callback. Each call raises refreshVersion by one, so 3 becomes 4.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

internal class PairingErrorRetry(
    private val refreshVersion: MutableIntState
) : Function0<Unit> {
    override fun invoke() { refreshVersion.intValue = refreshVersion.intValue + 1 }
}
