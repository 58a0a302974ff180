/*
 * Works exactly like ChairsideTreatedToggle: each Boolean it receives goes unchanged to
 * setChairsideTreated with its state holder.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ChairsideTreatedToggleSecond(private val treatedDelegate: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(treated: Boolean) {
        setChairsideTreated(treatedDelegate, treated)
    }
}
