/*
 * Sends a HopuFollowupRejectBodyDTO as JSON to the given path using the caller's verb string, then
 * decodes the checked reply into HopuFollowupRejectResultDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.rejectFollowupItemPost(
    body: HopuFollowupRejectBodyDTO?,
    path: String,
    method: String,
): HopuFollowupRejectResultDTO {
    // The body is encoded before the verb is known, so a GET still pays for encoding but sends
    // nothing.
    val requestBody = body?.let {
        json.encodeToString(HopuFollowupRejectBodyDTO.serializer(), it)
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
    // validate runs inside use, so the response is closed before the payload is decoded.
    val payload = response.use { it.validate() }
    return json.decodeFromString(HopuFollowupRejectResultDTO.serializer(), payload)
}
