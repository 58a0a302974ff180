/*
 * Sends an optional rebind payload to path with the chosen HTTP method and decodes the validated
 * reply as the resulting recording.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.rebindRecordingRequest(body: HopuRecordingRebindDTO?, path: String, method: String): HopuRecordingDTO {
    val requestBody = body?.let { json.encodeToString(serializer<HopuRecordingRebindDTO>(), it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path)
        .run {
            // Only uppercase GET, PUT, POST and PATCH are accepted; GET ignores the body, and any
            // other string throws IllegalStateException.
            when (method) {
                "GET" -> get()
                "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> throw IllegalStateException("Unsupported method $method")
            }
        }
        .build()
    // use closes the response even if validation or decoding throws.
    return okHttp.newCall(request).await().use { response ->
        val raw = response.validate()
        json.decodeFromString(serializer<HopuRecordingDTO>(), raw)
    }
}
