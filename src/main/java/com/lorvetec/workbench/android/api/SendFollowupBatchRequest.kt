/*
 * Sends a batch follow-up call: a HopuFollowupBatchSendBodyDTO is encoded to JSON and sent to path
 * with the given method, and the reply becomes a HopuFollowupSendResultDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendFollowupBatchRequest(
    client: HopuApiClient,
    body: HopuFollowupBatchSendBodyDTO?,
    path: String,
    method: String,
): HopuFollowupSendResultDTO {
    val requestBody = body?.let {
        client.json.encodeToString(HopuFollowupBatchSendBodyDTO.serializer(), it)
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
    // The text returned by client.validate is what gets decoded, and use closes the response
    // afterwards, on success or on failure.
    return client.await(client.okHttp.newCall(request)).use { response ->
        client.json.decodeFromString(HopuFollowupSendResultDTO.serializer(), client.validate(response))
    }
}
