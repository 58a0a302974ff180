/*
 * A stateless no-argument callback whose invocation does nothing at all.
 */
package com.lorvetec.workbench.android.ui

private object FollowupDetailSheetNoOp : () -> Unit {
  override fun invoke() = Unit
}
