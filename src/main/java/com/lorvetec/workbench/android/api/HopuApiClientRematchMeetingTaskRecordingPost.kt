/*
 * Encodes an optional HopuMeetingTaskRematchIn, issues the request named by method against the
 * given path, awaits it, and decodes the validated text as HopuMeetingTaskRecordingDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.rematchMeetingTaskRecordingPost(
    body: HopuMeetingTaskRematchIn?,
    path: String,
    method: String,
): HopuMeetingTaskRecordingDTO {
    // When body is null, PUT, POST and PATCH each substitute "{}", so the server receives a JSON
    // object for those verbs.
    val requestBody = body?.let {
        json.encodeToString(HopuMeetingTaskRematchIn.serializer(), it)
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
    // An unsupported method throws while the request is built, so it never reaches this call.
    val response = okHttp.newCall(request).await()
    val payload = response.use { it.validate() }
    return json.decodeFromString(HopuMeetingTaskRecordingDTO.serializer(), payload)
}
