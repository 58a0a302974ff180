package com.lorvetec.workbench.android.ui

private class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Adapts an index-and-item key to an index-only key. The index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
