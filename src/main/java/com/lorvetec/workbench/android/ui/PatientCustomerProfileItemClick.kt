/*
 * Builds a click handler that passes key, label and value to onSelect, sending an empty string
 * when value is null.
 */
package com.lorvetec.workbench.android.ui

internal fun PatientCustomerProfileItemClick(
    onSelect: (String, String, String) -> Unit,
    key: String,
    label: String,
    value: String?,
): () -> Unit = { onSelect(key, label, value.orEmpty()) }
