package com.lorvetec.workbench.android.ui

/** LazyList `itemsIndexed(items)` default content type: always null. */
internal class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Indexing keeps the out-of-range throw, although the type is always null.
        items[index]
        return null
    }
}
