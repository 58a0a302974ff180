/*
 * A single shared content-type function that ignores its item and always returns null.
 */
package com.lorvetec.workbench.android.ui

private object ItemsNullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
