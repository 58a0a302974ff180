/*
 * Sends one HTTP request built from a path and a method name, and decodes the reply as a visit
 * flow record. A non-null body is encoded as a JSON object of string pairs. The request goes
 * through the client's OkHttp instance and is awaited. The reply is passed to validate, and the
 * text it returns is decoded.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.cancelVisitFlowPost(body: Any?, client: HopuApiClient, path: String, method: String): HopuVisitFlowDTO {
    val requestBody = body?.let { payload ->
        client.json.encodeToString<Map<String, String>>(MapSerializer(String.serializer(), String.serializer()), payload as Map<String, String>)
            .toRequestBody(HopuApiClient.JSON)
    }
    val request: Request.Builder = client.requestBuilder(path)
    // PUT, POST and PATCH fall back to an empty JSON object when the body is null.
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
        return client.json.decodeFromString(HopuVisitFlowDTO.serializer(), json)
    }
}
