package com.lorvetec.workbench.android.api

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.launch
import okhttp3.Response

internal object AwaitOnResponseCleanupHandler : (Throwable, Response, CoroutineContext) -> Unit {
  override fun invoke(
    e: Throwable,
    abandoned: Response,
    context: CoroutineContext,
  ) {
    // Closes a response that arrived after the waiting caller was cancelled.
    HopuApiClient.RESPONSE_CLEANUP_SCOPE.launch {
      // Close errors are swallowed because no caller is left to receive them.
      try {
        abandoned.close()
      } catch (_: Throwable) {
      }
    }
  }
}
