/*
 * Callback taking a Boolean that passes each treated value, unchanged, to setChairsideTreated with
 * its state holder.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ChairsideTreatedToggle(private val treatedDelegate: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(treated: Boolean) {
        setChairsideTreated(treatedDelegate, treated)
    }
}
