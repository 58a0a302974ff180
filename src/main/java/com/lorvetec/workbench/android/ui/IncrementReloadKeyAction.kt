/*
 * Callback that passes the held integer state, plus its read value plus one, to setReloadKey on
 * every call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

internal class IncrementReloadKeyAction(
    private val reloadKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setReloadKey(reloadKey, readReloadKey(reloadKey) + 1)
    }
}
