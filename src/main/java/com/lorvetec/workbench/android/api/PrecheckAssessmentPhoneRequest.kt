/*
 * Sends one request to the given path with a caller-chosen verb and decodes the validated response
 * text into HopuAssessmentPhonePrecheckDTO. A non-null map becomes a flat JSON object of string
 * values, and GET sends no body.
 */
package com.lorvetec.workbench.android.api

import com.lorvetec.workbench.android.api.HopuApiClient.Companion.JSON
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.precheckAssessmentPhoneRequest(
    body: Map<String, String>?,
    path: String,
    method: String,
): HopuAssessmentPhonePrecheckDTO {
    val requestBody = body?.let {
        json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it).toRequestBody(JSON)
    }
    val request = requestBuilder(path)
        .run {
            when (method) {
                "GET" -> get()
                "POST" -> post(requestBody ?: "{}".toRequestBody(JSON))
                "PUT" -> put(requestBody ?: "{}".toRequestBody(JSON))
                "PATCH" -> patch(requestBody ?: "{}".toRequestBody(JSON))
                else -> error("Unsupported method $method")
            }
        }
        .build()
    okHttp.newCall(request).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuAssessmentPhonePrecheckDTO>(text)
    }
}
