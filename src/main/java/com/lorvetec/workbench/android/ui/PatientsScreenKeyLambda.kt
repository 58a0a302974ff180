/*
 * Supplies lazy-list row keys by applying the given key function to each index and its patient.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuPatientDTO

class PatientsScreenKeyLambda(
    private val key: (Int, HopuPatientDTO) -> Any,
    private val items: List<HopuPatientDTO>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
