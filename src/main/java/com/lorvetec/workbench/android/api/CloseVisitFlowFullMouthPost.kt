/*
 * Sends one request through the client's OkHttp instance and decodes the validated reply as a full
 * mouth record. The body, if any, must be a map of strings and is sent as JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.closeVisitFlowFullMouthPost(body: Any?, client: HopuApiClient, path: String, method: String): HopuFullMouthRecordDTO {
    val requestBody = body?.let { payload ->
        client.json.encodeToString<Map<String, String>>(MapSerializer(String.serializer(), String.serializer()), payload as Map<String, String>)
            .toRequestBody(HopuApiClient.JSON)
    }
    val request: Request.Builder = client.requestBuilder(path)
    // Each branch changes the builder in place, so its return value is ignored and the builder is
    // built afterwards.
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
        return client.json.decodeFromString(HopuFullMouthRecordDTO.serializer(), json)
    }
}
