/*
 * Sends a string map as a JSON body to the given path with the chosen HTTP verb, awaits the call,
 * then turns the validated response text into a HopuFullMouthRecordDTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.refuseVisitFlowFullMouthPost(
    body: Map<String, String>?,
    path: String,
    method: String,
): HopuFullMouthRecordDTO {
    // A null map stays null here, and PUT, POST and PATCH then fall back to an empty object "{}".
    val requestBody = body?.let {
        json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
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
    // Only the text returned by validate reaches the decoder, after use has closed the response.
    val payload = response.use { it.validate() }
    return json.decodeFromString(HopuFullMouthRecordDTO.serializer(), payload)
}
