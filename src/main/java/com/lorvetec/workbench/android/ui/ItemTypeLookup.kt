/*
 * Turns a per-item content-type function into one that takes an index into the given list.
 */
package com.lorvetec.workbench.android.ui

internal class ItemTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
