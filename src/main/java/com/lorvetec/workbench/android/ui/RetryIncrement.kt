/*
 * Adds one to a shared Compose retry counter on each call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private class RetryIncrement(private val retry: MutableIntState) : () -> Unit {
    override fun invoke() {
        retry.intValue += 1
    }
}
