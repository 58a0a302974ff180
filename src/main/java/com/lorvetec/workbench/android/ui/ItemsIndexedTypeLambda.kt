/*
 * Returns null for every index, but reads the item first, so an out-of-range index throws.
 */
package com.lorvetec.workbench.android.ui

private class ItemsIndexedTypeLambda(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
