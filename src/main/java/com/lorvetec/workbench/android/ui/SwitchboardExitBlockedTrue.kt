/*
 * No-argument callback that always passes true to setSwitchboardExitBlocked; nothing in this class
 * ever passes false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SwitchboardExitBlockedTrue(
    private val switchboardExitBlocked: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setSwitchboardExitBlocked(switchboardExitBlocked, true)
    }
}
