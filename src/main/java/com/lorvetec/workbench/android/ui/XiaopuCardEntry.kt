/*
 * Immutable card record in which only title is required; every other field defaults to an empty
 * string or an empty list.
 */
package com.lorvetec.workbench.android.ui

data class XiaopuCardEntry(
    val entryId: String = "",
    val title: String,
    val subtitle: String = "",
    val tags: List<String> = emptyList(),
    val rows: List<XiaopuCardRow> = emptyList(),
    val notes: List<XiaopuCardRow> = emptyList(),
    val advice: String = "",
)
