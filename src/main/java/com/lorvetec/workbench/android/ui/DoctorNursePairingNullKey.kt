/*
 * A key function that ignores its item and always returns null.
 */
package com.lorvetec.workbench.android.ui

internal object DoctorNursePairingNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
