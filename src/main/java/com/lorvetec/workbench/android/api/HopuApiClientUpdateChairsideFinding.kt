/*
 * Sends a HopuChairsideFindingUpdatePayload as JSON and decodes the reply into the same
 * HopuChairsideStateDTO that the dentition-stage update returns, so callers can handle both
 * replies the same way.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.updateChairsideFindingPut(
    body: HopuChairsideFindingUpdatePayload?,
    path: String,
    method: String,
): HopuChairsideStateDTO {
    // With a null payload the body is the literal {}, so updateChairsideFindingPut(null, path,
    // "PUT") uploads two bytes.
    val requestBody: RequestBody? = body?.let {
        val s = json.encodeToString(HopuChairsideFindingUpdatePayload.serializer(), it)
        s.toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    // Methods with a body fall back to an empty JSON object when none is given.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(builder.build()).await().use { response ->
        val bodyStr = response.validate()
        return json.decodeFromString(HopuChairsideStateDTO.serializer(), bodyStr)
    }
}
