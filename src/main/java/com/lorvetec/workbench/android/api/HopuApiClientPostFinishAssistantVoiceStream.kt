/*
 * Ends an assistant voice-recognition stream for a session and decodes the recognition result. The
 * file's private post helper encodes an optional string map, picks the HTTP method, sends the call
 * off the main thread, then validates and parses the reply.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 共用请求执行：构造请求、校验响应并解析 JSON 响应体。
 */
private suspend inline fun <reified T> HopuApiClient.post(path: String, method: String, body: Map<String, String>? = null): T = withContext(Dispatchers.IO) {
    val requestBody = body?.let { snapshot ->
        json.encodeToString(snapshot).toRequestBody(HopuApiClient.JSON)
    }
    // Only GET, POST, PATCH and PUT are mapped; any other string throws IllegalStateException
    // through error() before anything is sent.
    val request = requestBuilder(path).let { builder ->
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    okHttp.newCall(request).await().use { response -> json.decodeFromString<T>(validate(response)) }
}

/**
 * sessionId goes into the path as given; with body null the helper posts an empty JSON object.
 */
suspend fun HopuApiClient.finishAssistantVoiceStream(
    sessionId: String,
): HopuAssistantVoiceRecognitionDTO = post("/api/v1/assistant/voice-recognitions/streams/$sessionId/finish", method = "POST", body = null)
