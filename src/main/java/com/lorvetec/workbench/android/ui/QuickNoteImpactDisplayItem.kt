package com.lorvetec.workbench.android.ui

/**
 * Raw oldValue and newValue may differ as text yet count as no change.
 */
data class QuickNoteImpactDisplayItem(
    val fieldLabel: String,
    val fieldGroup: String,
    val oldValue: String,
    val newValue: String,
    val evidenceText: String,
) {
    /** True when old and new values are the same after normalization. */
    fun isNoopChange(): Boolean =
        normalizeQuickNoteImpactValue(oldValue) == normalizeQuickNoteImpactValue(newValue)
}
