/*
 * Sends an optional string map as JSON to path with the given method and decodes the validated
 * reply as an assessment delivery.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.refreshAssessmentQrRequest(body: Map<String, String>?, path: String, method: String): HopuAssessmentDeliveryDTO {
    // Encoded with the built-in map serializer rather than the client's module; the JSON media
    // type comes from HopuApiClient.JSON.
    val requestBody = body?.let { json.encodeToString(serializer<Map<String, String>>(), it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path)
        .run {
            when (method) {
                "GET" -> get()
                "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> throw IllegalStateException("Unsupported method $method")
            }
        }
        .build()
    return okHttp.newCall(request).await().use { response ->
        val raw = response.validate()
        // Mismatched JSON makes decodeFromString throw; use still closes the response.
        json.decodeFromString(serializer<HopuAssessmentDeliveryDTO>(), raw)
    }
}
