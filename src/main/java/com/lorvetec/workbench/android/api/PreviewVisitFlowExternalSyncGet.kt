/*
 * Issues a GET to path and decodes the validated reply as HopuExternalSyncPreviewTaskDTO,
 * optionally skipping caches.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import okhttp3.CacheControl

internal suspend fun HopuApiClient.previewVisitFlowExternalSyncGet(
    path: String,
    forceRefresh: Boolean,
): HopuExternalSyncPreviewTaskDTO {
    val request = requestBuilder(path)
        .apply {
            // Bypass any cached response when a fresh result is requested.
            if (forceRefresh) {
                // FORCE_NETWORK stops OkHttp's own cache from answering.
                cacheControl(CacheControl.FORCE_NETWORK)
                header("Pragma", "no-cache")
            }
        }
        .get()
        .build()
    okHttp.newCall(request).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuExternalSyncPreviewTaskDTO>(text)
    }
}
