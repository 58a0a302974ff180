/*
 * Adds one to a shared Compose integer state on each call, so readers see every new request.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState

internal class PairingCreateRequestIncrement(
    private val pairingCreateRequest: MutableIntState,
): Function0<Unit> {
  override fun invoke() {
    pairingCreateRequest.intValue = pairingCreateRequest.intValue + 1
  }
}
