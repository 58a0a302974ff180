package com.lorvetec.workbench.android.ui

/** LazyList `itemsIndexed(items, key = { index, item -> providedKey })`. */
internal class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Adapts an index-and-item key to an index-only key. The index must be within items: an index
     * outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
