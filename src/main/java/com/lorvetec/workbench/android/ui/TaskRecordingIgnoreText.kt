/*
 * A text callback that discards every value it receives and has no effect.
 */
package com.lorvetec.workbench.android.ui

internal object TaskRecordingIgnoreText : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
