/*
 * Starts a profile impact load and sends its error result into shared state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ImpactsLoadAction(
    private val onLoadImpacts: (onError: (String?) -> Unit) -> Unit,
    private val profileImpactError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first; a null error from the callback leaves it clear.
        profileImpactError.value = null
        onLoadImpacts { error -> profileImpactError.value = error }
    }
}
