/*
 * Divides an index by three, truncating toward zero: 7 gives 2, -7 gives -2.
 */
package com.lorvetec.workbench.android.ui

internal object ChatVoiceOverlayHostDivider2 : (Int) -> Int {
    override fun invoke(i: Int): Int = i / 3
}
