/*
 * Adapts a per-row key function to the index-based form a lazy list expects, by reading items at
 * that index.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO

internal class DoctorNursePairingItemKey(
    private val key: (HopuDoctorNursePairingDTO) -> Any,
    private val items: List<HopuDoctorNursePairingDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
