/*
 * Immutable row value: a label, two lists of nullable strings and a deciduous flag.
 */
package com.lorvetec.workbench.android.ui

data class ToothPickerRow(
    val label: String,
    val right: List<String?>,
    val left: List<String?>,
    val deciduous: Boolean,
)
