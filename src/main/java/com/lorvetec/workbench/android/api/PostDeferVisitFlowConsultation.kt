/*
 * Follows the same request flow as execute, but is fixed to a string-to-string map body and a
 * HopuVisitFlowDTO result, so it needs no reified types. The map is JSON-encoded with an explicit
 * MapSerializer and sent with the given verb, and the string that validate returns is decoded.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.postDeferVisitFlowConsultation(
    body: Map<String, String>? = null,
    path: String,
    method: String,
): HopuVisitFlowDTO = withContext(Dispatchers.IO) {
    val requestBody = body?.let {
        json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            it,
        ).toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    // Matching is exact and case-sensitive, so "post" or "DELETE" reach error and throw
    // IllegalStateException, and a body passed with GET is dropped.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(builder.build()).await().use {
        json.decodeFromString(HopuVisitFlowDTO.serializer(), validate(it))
    }
}
