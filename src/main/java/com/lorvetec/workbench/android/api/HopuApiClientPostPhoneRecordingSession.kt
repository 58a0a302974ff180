/*
 * Issues a phone recording session request at path and returns the decoded
 * HopuPhoneRecordingSessionDTO, parsing whatever text validate returns from the response.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.postPhoneRecordingSession(
    body: HopuPhoneRecordingSessionIn?,
    path: String,
    method: String,
): HopuPhoneRecordingSessionDTO {
    val requestBody = body?.let { json.encodeToString(HopuPhoneRecordingSessionIn.serializer(), it).toRequestBody(HopuApiClient.JSON) }
    val builder = requestBuilder(path)
    // For example, method "PUT" with a null body sends {} with the HopuApiClient.JSON media type,
    // while method "GET" with a non-null body builds a GET that sends no body.
    val request =
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }.build()
    return okHttp.newCall(request).await().use { response ->
        json.decodeFromString(HopuPhoneRecordingSessionDTO.serializer(), response.validate())
    }
}
