/*
 * Sends a flat string-to-string map as a JSON object to the given path and returns the reply
 * parsed back into the same kind of map. The payload is encoded before the request is built, and
 * use closes the response once its validated text is decoded.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.ignoreTaskPost(
    body: Map<String, String>?,
    path: String,
    method: String,
): Map<String, String> {
    val requestBody: RequestBody? = body?.let {
        json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            it,
        ).toRequestBody(HopuApiClient.JSON)
    }
    val request = requestBuilder(path)
        .let { b ->
            when (method) {
                "GET" -> b.get()
                "POST" -> b.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PUT" -> b.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> b.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
        }
        .build()
    okHttp.newCall(request).await().use { resp ->
        val text = validate(resp)
        // Decoding fails with a serialization exception if the reply is not a JSON object of
        // string values, for example if a value is a nested object or array.
        return json.decodeFromString(
            MapSerializer(String.serializer(), String.serializer()),
            text,
        )
    }
}
