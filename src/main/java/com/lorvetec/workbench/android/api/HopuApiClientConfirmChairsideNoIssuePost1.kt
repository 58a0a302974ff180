/*
 * Confirms that a chairside check found no issue: an optional HopuChairsideNoIssuePayload becomes
 * the JSON body, and the validated reply is decoded as HopuChairsideStateDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.confirmChairsideNoIssuePost(
    payload: HopuChairsideNoIssuePayload?,
    path: String,
    method: String,
): HopuChairsideStateDTO {
    val requestBody = payload?.let {
        json.encodeToString(
            HopuChairsideNoIssuePayload.serializer(),
            it,
        ).toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    // Any method other than GET, POST, PATCH or PUT, including lowercase spellings, fails with
    // IllegalStateException before a call is made.
    val request = when (method) {
        "GET" -> builder.get().build()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON)).build()
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(request).await().use { response ->
        return json.decodeFromString(HopuChairsideStateDTO.serializer(), response.validate())
    }
}
