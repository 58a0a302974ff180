/*
 * Wraps an OkHttp call in a function that cancels it whenever invoked, ignoring the cause.
 */
package com.lorvetec.workbench.android.api

import okhttp3.Call

internal class AwaitCancel(
  private val call: Call,
) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    call.cancel()
  }
}
