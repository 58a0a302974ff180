/*
 * Pairs a load status with fetched option strings, starting in Loading with none.
 */
package com.lorvetec.workbench.android.ui

data class PatientSourceLoadState(
    val status: PatientSourceLoadStatus = PatientSourceLoadStatus.Loading,
    val options: List<String> = emptyList(),
    val refreshKey: Int = 0,
)
