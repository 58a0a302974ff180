/*
 * Semantics lambda that assigns a fixed content description string through the property setter to
 * whatever node's semantics block runs it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object SubmitBlockedDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "chairside.submit.blocked"
    }
}
