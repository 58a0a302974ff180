/*
 * Makes a male-gender toggle: clicking it while male is already selected clears gender to empty.
 */
package com.lorvetec.workbench.android.ui

internal fun PatientFormMaleGenderClick(
    onGenderChange: (String) -> Unit,
    gender: String,
): () -> Unit = { onGenderChange(if (gender == "男") "" else "男") }
