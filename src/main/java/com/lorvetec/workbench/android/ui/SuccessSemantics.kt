/*
 * Sets a fixed content description, which gives the success element an identifier that semantics
 * lookups can match.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object SuccessSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = "chairside.submit.success"
    }
}
