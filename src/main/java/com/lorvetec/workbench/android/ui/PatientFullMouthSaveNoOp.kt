/*
 * Supplies a save callback that saves nothing and immediately calls onDone with null.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO

internal val PatientFullMouthSaveNoOp: (
    HopuFullMouthRecordDTO,
    String,
    List<String>,
    (String?) -> Unit,
) -> Unit = { _, _, _, onDone -> onDone(null) }
