/*
 * Serializes a HopuPushDevicePayload to JSON, sends it to the given path with the requested verb
 * and decodes the validated reply as HopuPushDeviceDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.registerPushDevicePost(
    body: HopuPushDevicePayload?,
    path: String,
    method: String,
): HopuPushDeviceDTO {
    val requestBody = body?.let {
        json.encodeToString(HopuPushDevicePayload.serializer(), it)
            .toRequestBody(HopuApiClient.JSON)
    }
    val request = requestBuilder(path)
        .let { builder ->
            when (method) {
                "GET" -> builder.get()
                "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
        }
        .build()
    val response = okHttp.newCall(request).await()
    val payload = response.use { it.validate() }
    // A decode failure throws from decodeFromString after the response is already closed.
    return json.decodeFromString(HopuPushDeviceDTO.serializer(), payload)
}
