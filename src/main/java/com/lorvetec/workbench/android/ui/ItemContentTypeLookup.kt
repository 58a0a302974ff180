package com.lorvetec.workbench.android.ui

/**
 * Every row gets the null content type; an index outside items still throws.
 */
class ItemContentTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is read only for its index check; no content type is assigned.
    override fun invoke(i: Int): Any? { val it = items[i]; return null }
}
