/*
 * Sends a HopuExternalSyncRunRequest with a caller-chosen verb and decodes the validated reply as
 * HopuExternalSyncPreviewTaskDTO. The body, when given, is encoded with its generated serializer,
 * and GET never carries it.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.previewVisitFlowExternalSyncRequest(
    body: HopuExternalSyncRunRequest?,
    path: String,
    method: String,
): HopuExternalSyncPreviewTaskDTO {
    val requestBody = body?.let {
        json.encodeToString(HopuExternalSyncRunRequest.serializer(), it).toRequestBody(HopuApiClient.JSON)
    }
    val request = requestBuilder(path)
        .run {
            when (method) {
                "GET" -> get()
                "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
        }
        .build()
    // use closes the response on every path.
    okHttp.newCall(request).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuExternalSyncPreviewTaskDTO>(text)
    }
}
