/*
 * Builds a click handler that reports a background category under a "customer_background." key,
 * with the items joined by "；".
 */
package com.lorvetec.workbench.android.ui

private fun PatientCustomerBackgroundItemClick(
    onSelect: (String, String, String) -> Unit,
    category: String,
    items: List<String>,
): () -> Unit = {
    onSelect("customer_background.$category", category, items.joinToString("；"))
}
