/*
 * Click handler that flips the assist flag by writing back the negation of its current value, so
 * each call switches it on or off.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

class AssistToggleAction(
    private val assistOn: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setAssistOn(assistOn, !isAssistOn(assistOn))
    }
}
