/*
 * Completes a visit flow node by sending an optional flat string map as a JSON object and decoding
 * the validated reply as HopuVisitFlowDTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.completeVisitFlowNodePost(
    payload: Map<String, String>?,
    path: String,
    method: String,
): HopuVisitFlowDTO {
    // A null payload leaves requestBody null, so POST, PATCH and PUT send the literal "{}", which
    // is also what an empty map encodes to.
    val requestBody = payload?.let {
        json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            it,
        ).toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    val request = when (method) {
        "GET" -> builder.get().build()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(request).await().use { response ->
        return json.decodeFromString(HopuVisitFlowDTO.serializer(), response.validate())
    }
}
