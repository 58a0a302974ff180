/*
 * Semantics block, shared as one object with no state, that gives the element it is attached to a
 * fixed content description for accessibility services such as screen readers.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

object NewPatientContentDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "新建患者"
    }
}
