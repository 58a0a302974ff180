/*
 * Holds one card section: a title plus rows, paragraphs, tags and entries, and each of them
 * defaults to empty.
 */
package com.lorvetec.workbench.android.ui

data class XiaopuCardBlock(
    val title: String = "",
    val rows: List<XiaopuCardRow> = emptyList(),
    val paragraphs: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val entries: List<XiaopuCardEntry> = emptyList(),
) {
    /**
     * Ignores the title, so a block that has only a title still counts as empty.
     */
    val isEmpty: Boolean
        get() = rows.isEmpty() && paragraphs.isEmpty() && tags.isEmpty() && entries.isEmpty()
}
