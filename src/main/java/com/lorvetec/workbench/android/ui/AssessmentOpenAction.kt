/*
 * Wraps assessment opening as a no-argument action whose result message is routed back into the
 * shared detail message state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class AssessmentOpenAction(
    private val onOpenAssessment: ((String?) -> Unit) -> Unit,
    private val detailActionMessageState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Null is passed first, so the state does not keep a message from an earlier action while
        // this one runs.
        setDetailActionMessage(detailActionMessageState, null)
        onOpenAssessment(AssessmentMessageSetter(detailActionMessageState))
    }
}
