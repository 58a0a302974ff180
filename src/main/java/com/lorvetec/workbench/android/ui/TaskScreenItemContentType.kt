package com.lorvetec.workbench.android.ui

/**
 * Every row gets the same null content type, so the lazy list treats all rows as one kind for
 * reuse.
 */
private class TaskScreenItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // The content type is always null; the item is still looked up so the index is bounds-checked.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
