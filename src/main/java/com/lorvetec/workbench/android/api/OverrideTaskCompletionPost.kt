/*
 * Sends a task completion override and returns the task decoded from the reply. The payload is
 * JSON-encoded if present, and the method string selects the verb. The awaited response is passed
 * through client.validate before its text is decoded as HopuTaskDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal class OverrideTaskCompletionPost(
    private val body: HopuTaskCompletionOverridePayload?,
    private val client: HopuApiClient,
    private val path: String,
    private val method: String
) {
    suspend operator fun invoke(): HopuTaskDTO {
        val requestBody = body?.let {
            val json = client.json
            val encoded = json.encodeToString(HopuTaskCompletionOverridePayload.serializer(), it)
            encoded.toRequestBody(HopuApiClient.JSON)
        }
        val request = client.requestBuilder(path)
            .apply {
                // Only the exact upper-case strings match. Any other value, such as "post", throws
                // IllegalStateException here before any network call is made.
                when (method) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    "PATCH" -> patch(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    "PUT" -> put(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    else -> error("Unsupported method $method")
                }
            }
            .build()
        client.await(client.okHttp.newCall(request)).use { response ->
            val text = client.validate(response)
            return client.json.decodeFromString(HopuTaskDTO.serializer(), text)
        }
    }
}
