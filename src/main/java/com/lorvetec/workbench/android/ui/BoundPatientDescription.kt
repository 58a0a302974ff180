/*
 * Applies a fixed accessibility content description to a semantics receiver, packaged as a
 * reusable lambda object.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object BoundPatientDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "recording-detail-open-bound-patient"
    }
}
