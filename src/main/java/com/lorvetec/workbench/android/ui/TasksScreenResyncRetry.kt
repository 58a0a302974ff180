/*
 * Gives the full-mouth retry-analysis button a fixed accessibility content description through a
 * single shared semantics lambda object.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.contentDescription

/**
 * Semantics of the full-mouth retry-analysis button in TasksScreen.
 */
internal object TasksScreenRetryAnalysisSemantics : (androidx.compose.ui.semantics.SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: androidx.compose.ui.semantics.SemanticsPropertyReceiver) {
        // Tests and accessibility services find the button by this key.
        semantics.contentDescription = "fullMouth.retryAnalysis.button"
    }
}
