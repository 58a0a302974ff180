/*
 * Sends one HTTP call for a meeting task recording session: the optional payload becomes a JSON
 * body, a request is built on path with the chosen method, and the response text is parsed as
 * HopuMeetingTaskRecordingDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.postMeetingTaskRecordingSession(
    body: HopuMeetingTaskRecordingSessionIn?,
    path: String,
    method: String,
): HopuMeetingTaskRecordingDTO {
    val requestBody = body?.let { json.encodeToString(HopuMeetingTaskRecordingSessionIn.serializer(), it).toRequestBody(HopuApiClient.JSON) }
    val builder = requestBuilder(path)
    // Matching is case-sensitive, so "post" or "DELETE" reach error and throw
    // IllegalStateException before any call is made.
    val request =
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }.build()
    return okHttp.newCall(request).await().use { response ->
        json.decodeFromString(HopuMeetingTaskRecordingDTO.serializer(), response.validate())
    }
}
