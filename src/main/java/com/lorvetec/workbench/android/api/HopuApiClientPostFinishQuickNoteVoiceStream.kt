/*
 * Ends a quick-note voice-recognition stream and decodes the same recognition DTO as the assistant
 * flow. A private helper in this file turns a method name and optional string map into a request,
 * runs it on the IO dispatcher and parses the validated reply.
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
    // The map becomes a flat JSON object of strings, e.g. mapOf("a" to "1") is sent as {"a":"1"}.
    val requestBody = body?.let { snapshot ->
        json.encodeToString(snapshot).toRequestBody(HopuApiClient.JSON)
    }
    val request = requestBuilder(path).let { builder ->
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    // The string returned by validate is decoded into the reified T, here the recognition DTO.
    okHttp.newCall(request).await().use { response -> json.decodeFromString<T>(validate(response)) }
}

/**
 * Same finish call as the assistant stream, but under the clinic quick-notes path.
 */
suspend fun HopuApiClient.finishQuickNoteVoiceStream(
    sessionId: String,
): HopuAssistantVoiceRecognitionDTO = post("/api/v1/clinic/quick-notes/voice-recognitions/streams/$sessionId/finish", method = "POST", body = null)
