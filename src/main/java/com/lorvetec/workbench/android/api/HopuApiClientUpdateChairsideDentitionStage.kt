/*
 * Writes a HopuChairsideDentitionStagePayload as JSON to the given path and returns the resulting
 * HopuChairsideStateDTO, after validate has turned the response into its body text.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.updateChairsideDentitionStagePut(
    body: HopuChairsideDentitionStagePayload?,
    path: String,
    method: String,
): HopuChairsideStateDTO {
    val requestBody: RequestBody? = body?.let {
        val s = json.encodeToString(HopuChairsideDentitionStagePayload.serializer(), it)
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
        // A body that does not match HopuChairsideStateDTO makes decoding throw here, and use
        // still closes the response.
        return json.decodeFromString(HopuChairsideStateDTO.serializer(), bodyStr)
    }
}
