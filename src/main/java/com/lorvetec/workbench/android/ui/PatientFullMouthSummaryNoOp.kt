package com.lorvetec.workbench.android.ui

/**
 * Invoking this does nothing.
 */
private val PatientFullMouthSummaryNoOp: () -> Unit = {}
