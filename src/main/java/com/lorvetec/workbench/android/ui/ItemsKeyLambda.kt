/*
 * Adapts an item-based key function to index lookups over the captured list.
 */
package com.lorvetec.workbench.android.ui

private class ItemsKeyLambda(
    private val itemsKey: (Any) -> Any,
    private val items: List<Any>
): (Int) -> Any {
    override fun invoke(index: Int): Any = itemsKey(items[index])
}
