/*
 * Builds, sends and awaits one request for the given path and method, then decodes the validated
 * reply into a task record.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.claimParallelConsultationPost(body: Any?, client: HopuApiClient, path: String, method: String): HopuTaskDTO {
    val requestBody = body?.let { payload ->
        client.json.encodeToString<Map<String, String>>(MapSerializer(String.serializer(), String.serializer()), payload as Map<String, String>)
            .toRequestBody(HopuApiClient.JSON)
    }
    val request: Request.Builder = client.requestBuilder(path)
    // Any method other than the four listed throws IllegalStateException before a call is created,
    // so nothing is sent for it.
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
        // A decoding error reaches the caller only after use has closed the response.
        return client.json.decodeFromString(HopuTaskDTO.serializer(), json)
    }
}
