/*
 * Finalizes a chairside photo by posting to a caller-given path and decoding the reply as a
 * chairside-state DTO. A file-private generic post helper builds the request from a method string
 * and an optional string map, runs it on Dispatchers.IO, validates the response and parses JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.finalizeChairsidePhoto(path: String, body: Map<String, String>? = null): HopuChairsideStateDTO = post(path, "POST", body)

/**
 * 共用请求执行：构造请求、校验响应并解析 JSON 响应体。
 */
private suspend inline fun <reified T> HopuApiClient.post(path: String, method: String, body: Map<String, String>? = null): T = withContext(Dispatchers.IO) {
    // A null map leaves the body null, and the when below then sends "{}" so POST, PATCH and PUT
    // still carry a JSON body.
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
    // use closes the response after validate's string is decoded, also when decoding throws.
    okHttp.newCall(request).await().use { response -> json.decodeFromString<T>(validate(response)) }
}
