/*
 * Builds a JSON request for the client's path, sends it with the shared OkHttp client, and decodes
 * the validated response text into T; both the body and the result go through the client's json
 * instance.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified B, reified T> HopuApiClient.postExecute(
    body: B?,
    path: String,
    method: String
): T {
    val requestBody = body?.let {
        json.encodeToString(serializer<B>(), it)
            .toRequestBody(HopuApiClient.JSON)
    }
    // Methods that need a body fall back to an empty JSON object
    val request = requestBuilder(path).run {
        // GET sends no body even when one is passed, and any other method string, such as
        // "DELETE", throws IllegalStateException.
        when (method) {
            "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "GET" -> get()
            else -> error("Unsupported method $method")
        }
    }.build()
    okHttp.newCall(request).await().use { response ->
        val payload = response.validate()
        return json.decodeFromString(serializer<T>(), payload)
    }
}
