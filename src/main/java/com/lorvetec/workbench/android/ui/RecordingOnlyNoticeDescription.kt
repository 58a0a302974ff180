/*
 * Semantics lambda for a semantics modifier that sets a fixed content description string on the
 * node it is applied to.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.setContentDescription

internal object RecordingOnlyNoticeDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.setContentDescription("chairside.recordingonly.notice")
    }
}
