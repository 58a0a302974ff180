/*
 * Sends a HopuMeetingTaskDistributeIn as JSON with the caller's verb and decodes the reply into
 * HopuMeetingTaskDistributeResultDTO. It uses each class's own serializer() rather than a lookup
 * in the json module.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.postDistributeMeetingTaskRecording(
    body: HopuMeetingTaskDistributeIn? = null,
    path: String,
    method: String,
): HopuMeetingTaskDistributeResultDTO = withContext(Dispatchers.IO) {
    val requestBody = body?.let {
        json.encodeToString(HopuMeetingTaskDistributeIn.serializer(), it).toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    // With a null body, POST, PATCH and PUT still send {} with the JSON media type, so the request
    // always has an object body.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(builder.build()).await().use {
        json.decodeFromString(HopuMeetingTaskDistributeResultDTO.serializer(), validate(it))
    }
}
