/*
 * Resumes a waiting coroutine with a response; if it was cancelled first, the cleanup handler
 * receives and closes that response.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response

internal class AwaitOnResponse(
  private val continuation: CancellableContinuation<Response>,
  private val response: Response,
) : () -> Unit {
  override fun invoke() {
    continuation.resume(response, onCancellation = AwaitOnResponseCleanupHandler)
  }
}
