package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Used with clearAndSetSemantics: drops the chip's child semantics and sets no new properties. */
private val FullMouthReportPreviewToothChipSemantics:
    SemanticsPropertyReceiver.() -> Unit = {
    }
