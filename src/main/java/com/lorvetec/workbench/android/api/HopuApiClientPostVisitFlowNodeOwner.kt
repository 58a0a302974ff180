/*
 * Posts a change of visit-flow node owner and returns the resulting visit flow, using the same
 * encode, build, call, validate and decode steps as the other JSON helpers here.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updateVisitFlowNodeOwner(
    path: String,
    body: Map<String, String>?,
    method: String = "POST"
): HopuVisitFlowDTO {
    return withContext(Dispatchers.IO) {
        val mediaType = HopuApiClient.JSON
        // The string map is serialized as a flat JSON object, so mapOf("a" to "b") gives
        // {"a":"b"}.
        val requestBody = body?.let { json.encodeToString(it).toRequestBody(mediaType) }
        val request = requestBuilder(path)
            .apply {
                when (method) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: "{}".toRequestBody(mediaType))
                    "PATCH" -> patch(requestBody ?: "{}".toRequestBody(mediaType))
                    "PUT" -> put(requestBody ?: "{}".toRequestBody(mediaType))
                    else -> error("Unsupported method $method")
                }
            }
            .build()

        // use closes the response even when validate or decoding throws, and the exception still
        // reaches the caller.
        okHttp.newCall(request).await().use { response ->
            val raw = response.validate()
            json.decodeFromString<HopuVisitFlowDTO>(raw)
        }
    }
}
