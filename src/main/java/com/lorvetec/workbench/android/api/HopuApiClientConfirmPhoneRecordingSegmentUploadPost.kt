/*
 * Sends one HTTP call to confirm a phone recording segment upload. The optional payload becomes a
 * JSON body, the method string picks the verb, and the checked response text is decoded into a
 * segment DTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.confirmPhoneRecordingSegmentUploadPost(body: HopuPhoneRecordingDirectConfirmIn?, path: String, method: String): HopuPhoneRecordingSegmentDTO {
    // The body is encoded before the verb is known, so a GET still serializes a given body and
    // then drops it.
    val requestBody = body?.let { json.encodeToString(HopuPhoneRecordingDirectConfirmIn.serializer(), it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path).apply {
        // Methods that carry a body send an empty JSON object when none is given
        when (method) {
            "GET" -> get()
            "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    okHttp.newCall(request).await().use { response ->
        return json.decodeFromString(HopuPhoneRecordingSegmentDTO.serializer(), validate(response))
    }
}
