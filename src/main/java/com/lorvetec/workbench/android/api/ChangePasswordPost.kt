/*
 * Performs a GET, PUT, POST or PATCH request against the given path and reads the reply as a map
 * from string keys to booleans.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.changePasswordPost(body: Any?, client: HopuApiClient, path: String, method: String): Map<String, Boolean> {
    // The body is encoded only when present, and only as a map of string keys to string values.
    val requestBody = body?.let { payload ->
        client.json.encodeToString<Map<String, String>>(MapSerializer(String.serializer(), String.serializer()), payload as Map<String, String>)
            .toRequestBody(HopuApiClient.JSON)
    }
    val request: Request.Builder = client.requestBuilder(path)
    when (method) {
        "GET" -> request.get()
        "PUT" -> request.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "POST" -> request.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> request.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }

    // Await suspends until the call completes, and use then closes the response even when validate
    // or decoding throws.
    val response = client.await(client.okHttp.newCall(request.build()))
    response.use {
        val json = client.validate(it)
        return client.json.decodeFromString(MapSerializer(String.serializer(), Boolean.serializer()), json)
    }
}
