/*
 * Undoes a lifecycle registration: when the effect holding it is disposed, the observer is removed
 * from the owner's lifecycle.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * After this runs, the observer gets no more lifecycle events, so it does not outlive the
     * composable that added it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
