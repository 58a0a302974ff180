/*
 * Forwards path, body text and idempotency key to executeProtectedPost unchanged.
 */
package com.lorvetec.workbench.android.api

private suspend fun HopuApiClient.protectedPostDeferred(
    path: String,
    bodyText: String,
    idempotencyKey: String,
): String {
    return executeProtectedPost(path, bodyText, idempotencyKey)
}
