/*
 * Sends a login call with an optional string-to-string map as its JSON body and decodes the reply
 * as HopuLoginResponse, using requestBuilder(path), the verb named by method and the text returned
 * by validate().
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.codeLoginPost(
    payload: Map<String, String>?,
    path: String,
    method: String,
): HopuLoginResponse {
    val requestBody = payload?.let {
        json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            it,
        ).toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    // Matching is exact and case-sensitive, so "post" throws IllegalStateException, and GET sends
    // no body even when a payload is given.
    val request = when (method) {
        "GET" -> builder.get().build()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(request).await().use { response ->
        return json.decodeFromString(HopuLoginResponse.serializer(), response.validate())
    }
}
