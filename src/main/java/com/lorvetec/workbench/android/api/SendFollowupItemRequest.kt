/*
 * Sends a single follow-up item call in which both the request body and the reply are flat JSON
 * objects mapping string keys to string values.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendFollowupItemRequest(
    client: HopuApiClient,
    body: Map<String, String>?,
    path: String,
    method: String,
): Map<String, String> {
    // Every value must be a string, so a map of "id" to "7" encodes as {"id":"7"}.
    val requestBody = body?.let {
        client.json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
            .toRequestBody(HopuApiClient.JSON)
    }
    val builder = client.requestBuilder(path)
    val request = when (method) {
        "GET" -> builder.get()
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> throw IllegalStateException("Unsupported method $method")
    }.build()
    // A reply that holds a nested object or array where a string is expected makes decoding throw.
    return client.await(client.okHttp.newCall(request)).use { response ->
        client.json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), client.validate(response))
    }
}
