/*
 * Adapts an item-based content-type function to index lookups by reading items[index] first.
 */
package com.lorvetec.workbench.android.ui

private class ItemsContentTypeLambda(
    private val itemsContentType: (Any) -> Any?,
    private val items: List<Any>
): (Int) -> Any?{
    override fun invoke(index: Int): Any? = itemsContentType(items[index])
}
