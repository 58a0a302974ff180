/*
 * Produces a list key by passing an index and its item to key.
 */
package com.lorvetec.workbench.android.ui

class ItemKeyLookup(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
