/*
 * Sets the home button's content description to one of two fixed strings, using the longer one
 * when hasUnread is true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal fun SemanticsPropertyReceiver.topHomeButtonSemantics(hasUnread: Boolean) {
    contentDescription = if (hasUnread) {
        "返回小普主页，小普有未读消息"
    } else {
        "返回小普主页"
    }
}
