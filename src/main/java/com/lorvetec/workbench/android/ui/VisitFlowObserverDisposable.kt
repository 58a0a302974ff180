/*
 * Removes the given observer from its owner's lifecycle when the Compose effect that returned this
 * object is disposed, so the observer stops getting lifecycle events.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class VisitFlowObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
