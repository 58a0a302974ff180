/*
 * Confirms a chairside report by sending an optional HopuChairsideConfirmPayload as JSON and
 * decoding the validated reply into HopuChairsideStateDTO, the same type the no-issue confirmation
 * returns.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.confirmChairsideReportPost(
    payload: HopuChairsideConfirmPayload?,
    path: String,
    method: String,
): HopuChairsideStateDTO {
    val requestBody = payload?.let {
        json.encodeToString(
            HopuChairsideConfirmPayload.serializer(),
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
    // The string from validate() is decoded inside use, so the response is closed whether decoding
    // succeeds or throws.
    okHttp.newCall(request).await().use { response ->
        return json.decodeFromString(HopuChairsideStateDTO.serializer(), response.validate())
    }
}
