/*
 * Supplies an empty callback for selecting a full-mouth record, which ignores its record argument.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO

internal val PatientFullMouthRecordSelectNoOp: (HopuFullMouthRecordDTO) -> Unit = {}
