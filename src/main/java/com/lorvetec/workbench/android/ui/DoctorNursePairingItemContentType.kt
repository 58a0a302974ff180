/*
 * Adapts a per-row content-type function to the index-based form a lazy list expects, by looking
 * each index up in items.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO

internal class DoctorNursePairingItemContentType(
    private val contentType: (HopuDoctorNursePairingDTO) -> Any?,
    private val items: List<HopuDoctorNursePairingDTO>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
