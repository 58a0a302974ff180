/*
 * A content-type function that ignores its item and always returns null.
 */
package com.lorvetec.workbench.android.ui

internal object DoctorNursePairingNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
