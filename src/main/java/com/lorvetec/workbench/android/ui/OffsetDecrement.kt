/*
 * Lowers a shared Compose integer offset by a fixed step of ten on each call.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

private class OffsetDecrement(private val offset: MutableIntState) : () -> Unit {
    override fun invoke() {
        offset.intValue -= 10
    }
}
