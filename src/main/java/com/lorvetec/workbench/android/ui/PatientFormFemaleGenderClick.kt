/*
 * Makes a female-gender toggle: clicking it while female is already selected clears gender to
 * empty.
 */
package com.lorvetec.workbench.android.ui

internal fun PatientFormFemaleGenderClick(
    onGenderChange: (String) -> Unit,
    gender: String,
): () -> Unit = { onGenderChange(if (gender == "女") "" else "女") }
