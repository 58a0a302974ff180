/*
 * Builds one request for the given path, sends the optional map as a JSON object of strings, and
 * decodes the validated response text into HopuBusinessCheckupRefreshDTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.refreshBusinessCheckupPost(
    body: Map<String, String>?,
    path: String,
    method: String,
): HopuBusinessCheckupRefreshDTO {
    val requestBody = body?.let {
        json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
            .toRequestBody(HopuApiClient.JSON)
    }
    val request = requestBuilder(path).let {
        // Matching is exact and case-sensitive; an unlisted verb such as "post" throws
        // IllegalStateException before any call is made, and GET sends no body.
        when (method) {
            "GET" -> it.get()
            "PUT" -> it.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "POST" -> it.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> it.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    val response = okHttp.newCall(request).await()
    // The response is closed after validate runs, even when it throws.
    val payload = response.use { it.validate() }
    return json.decodeFromString(HopuBusinessCheckupRefreshDTO.serializer(), payload)
}
