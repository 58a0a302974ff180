/*
 * A semantics lambda whose body sets no properties, kept as one shared object instance.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** 清空占位格的无障碍语义。 */
private object CodePlaceholderSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
    }
}
