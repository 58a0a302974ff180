/*
 * Sets a fixed Chinese content description on a semantics receiver, as one shared function object
 * for Compose semantics blocks.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object CloseContentDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "关闭"
    }
}
