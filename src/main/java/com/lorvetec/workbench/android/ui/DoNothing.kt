/*
 * Shared no-op callback for places that need a zero-argument action without any effect.
 */
package com.lorvetec.workbench.android.ui

internal object DoNothing : () -> Unit {
    override fun invoke() = Unit
}
