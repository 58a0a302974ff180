/*
 * Delivers a network failure to a waiting coroutine as a thrown exception, unless that coroutine
 * was already cancelled, in which case nothing happens.
 */
package com.lorvetec.workbench.android.api

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response

internal class AwaitOnFailure(
  private val continuation: CancellableContinuation<Response>,
  private val e: IOException,
) : () -> Unit {
  override fun invoke() {
    if (!continuation.isCancelled) continuation.resumeWithException(e)
  }
}
