/*
 * Requests an AI oral assessment: generateOralAssessment serializes a request DTO, POSTs it to a
 * fixed endpoint on the IO dispatcher and decodes the validated reply. The file also holds the
 * private generic post helper, which maps a method string and optional string map onto a request.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * This encodes the request as JSON and sends it as the oral-assessment POST body.
 */
suspend fun HopuApiClient.generateOralAssessment(request: HopuOralAssessmentRequestDTO): HopuOralAssessmentDTO = withContext(Dispatchers.IO) {
    // The whole DTO is serialized here, so nested or non-string fields are possible, unlike the
    // helper's string map.
    val requestBody = json.encodeToString(request).toRequestBody(HopuApiClient.JSON)
    // The endpoint path is fixed in the code, not passed in by the caller.
    val httpRequest = requestBuilder("/api/shared/ehr/ai/oral-assessment").post(requestBody).build()
    okHttp.newCall(httpRequest).await().use { response -> json.decodeFromString<HopuOralAssessmentDTO>(validate(response)) }
}

/**
 * 共用请求执行：构造请求、校验响应并解析 JSON 响应体。
 */
private suspend inline fun <reified T> HopuApiClient.post(path: String, method: String, body: Map<String, String>? = null): T = withContext(Dispatchers.IO) {
    // No map means a null body, which the builder below replaces with "{}" for methods that need
    // one.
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
    okHttp.newCall(request).await().use { response -> json.decodeFromString<T>(validate(response)) }
}
