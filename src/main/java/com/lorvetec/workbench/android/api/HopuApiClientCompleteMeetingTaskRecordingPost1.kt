/*
 * Completes a meeting task recording: an optional HopuMeetingTaskRecordingCompleteIn is encoded to
 * JSON, sent with the verb named by method, and the validated reply is decoded as
 * HopuMeetingTaskRecordingDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.completeMeetingTaskRecordingPost(
    payload: HopuMeetingTaskRecordingCompleteIn?,
    path: String,
    method: String,
): HopuMeetingTaskRecordingDTO {
    val requestBody = payload?.let {
        json.encodeToString(
            HopuMeetingTaskRecordingCompleteIn.serializer(),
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
    // use closes the response once decoding ends or throws, and the return inside this inline
    // lambda exits the whole function.
    okHttp.newCall(request).await().use { response ->
        return json.decodeFromString(HopuMeetingTaskRecordingDTO.serializer(), response.validate())
    }
}
