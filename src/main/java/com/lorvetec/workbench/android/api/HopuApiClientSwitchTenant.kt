/*
 * Sends a string-to-string map as JSON to a caller-chosen path and HTTP verb, then decodes the
 * reply as a HopuLoginResponse. The map is encoded first, the verb then decides how the body is
 * attached, and the response passes through validate before it is decoded.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.switchTenantPost(
    body: Map<String, String>?,
    path: String,
    method: String,
): HopuLoginResponse {
    // A null map leaves no body, and encoding uses an explicit String-to-String map serializer.
    val requestBody: RequestBody? = body?.let {
        val s = json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
        s.toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    // Methods with a body fall back to an empty JSON object when none is given.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(builder.build()).await().use { response ->
        val bodyStr = response.validate()
        return json.decodeFromString(HopuLoginResponse.serializer(), bodyStr)
    }
}
