package com.lorvetec.workbench.android.api

/**
 * Turns a byte into two lowercase hex digits; 10 gives 0a.
 */
internal object HopuApiClientSha256Hex3 : (Byte) -> CharSequence {
  override fun invoke(byte: Byte) = "%02x".format(byte)
}
