/*
 * Turns an index into a key by applying the key function to the index and items[index].
 */
package com.lorvetec.workbench.android.ui

private class TaskScreenItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
