/*
 * Integer division by three with truncation: 8 gives 2, 9 gives 3.
 */
package com.lorvetec.workbench.android.ui

internal object ChatVoiceOverlayHostDivider3 : (Int) -> Int {
    override fun invoke(i: Int): Int = i / 3
}
