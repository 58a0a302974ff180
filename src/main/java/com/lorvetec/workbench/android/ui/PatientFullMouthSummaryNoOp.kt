/*
 * Supplies an empty full-mouth summary callback that does nothing when called.
 */
package com.lorvetec.workbench.android.ui

internal val PatientFullMouthSummaryNoOp: () -> Unit = {}
