/*
 * Sends a HopuPanoramicSyncRequest as JSON to a caller-chosen path and verb and decodes the reply
 * as a HopuPanoramicSyncJobDTO, in the same order as its sibling calls: encode, build, send,
 * validate, decode.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.syncVisitFlowFullMouthPost(
    body: HopuPanoramicSyncRequest?,
    path: String,
    method: String,
): HopuPanoramicSyncJobDTO {
    // For GET the encoded body is built but never attached.
    val requestBody: RequestBody? = body?.let {
        val s = json.encodeToString(HopuPanoramicSyncRequest.serializer(), it)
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
    // use closes the response even when validate or decoding throws.
    okHttp.newCall(builder.build()).await().use { response ->
        val bodyStr = response.validate()
        return json.decodeFromString(HopuPanoramicSyncJobDTO.serializer(), bodyStr)
    }
}
