/*
 * Sends a tenant-selection call: a map of string keys to string values is encoded as a JSON
 * object, the request is built with the given method, and the text returned by client.validate is
 * decoded into a HopuLoginResponse.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun selectTenantRequest(
    client: HopuApiClient,
    body: Map<String, String>?,
    path: String,
    method: String,
): HopuLoginResponse {
    val requestBody = body?.let {
        client.json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
            .toRequestBody(HopuApiClient.JSON)
    }
    val builder = client.requestBuilder(path)
    // Method matching is exact and case-sensitive, so "post" or "DELETE" throws
    // IllegalStateException before any call is made.
    val request = when (method) {
        "GET" -> builder.get()
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> throw IllegalStateException("Unsupported method $method")
    }.build()
    // Decoding throws a serialization exception if the text does not form a HopuLoginResponse.
    return client.await(client.okHttp.newCall(request)).use { response ->
        client.json.decodeFromString(HopuLoginResponse.serializer(), client.validate(response))
    }
}
