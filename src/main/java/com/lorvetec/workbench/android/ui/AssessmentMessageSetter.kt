/*
 * Adapts a shared nullable message state into a (String?) -> Unit callback that forwards each
 * message to setDetailActionMessage.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class AssessmentMessageSetter(
    private val detailActionMessageState: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        setDetailActionMessage(detailActionMessageState, message)
    }
}
