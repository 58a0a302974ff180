/*
 * Issues a request to the given path and returns the reply decoded as an assistant timeline clear
 * result. Control runs from optional body encoding through method selection to the awaited call,
 * validation and decoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.clearAssistantTimelinePost(body: Any?, client: HopuApiClient, path: String, method: String): HopuAssistantTimelineClearDTO {
    val requestBody = body?.let { payload ->
        client.json.encodeToString<Map<String, String>>(MapSerializer(String.serializer(), String.serializer()), payload as Map<String, String>)
            .toRequestBody(HopuApiClient.JSON)
    }
    val request: Request.Builder = client.requestBuilder(path)
    // OkHttp needs a body for PUT, POST and PATCH, so the literal empty object is sent when none
    // was given, while GET never carries one.
    when (method) {
        "GET" -> request.get()
        "PUT" -> request.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "POST" -> request.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> request.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }

    val response = client.await(client.okHttp.newCall(request.build()))
    response.use {
        val json = client.validate(it)
        return client.json.decodeFromString(HopuAssistantTimelineClearDTO.serializer(), json)
    }
}
