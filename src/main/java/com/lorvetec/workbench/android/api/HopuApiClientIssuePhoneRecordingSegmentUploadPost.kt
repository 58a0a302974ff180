/*
 * Sends a phone-recording direct-upload input as JSON and decodes the issue DTO from the reply.
 * Encoding, request building and the awaited call all use the receiver's own serializer, request
 * builder and HTTP client.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.issuePhoneRecordingSegmentUploadPost(
    body: HopuPhoneRecordingDirectUploadIn?,
    path: String,
    method: String,
): HopuPhoneRecordingDirectUploadIssueDTO {
    val requestBody: RequestBody? = body?.let {
        json.encodeToString(HopuPhoneRecordingDirectUploadIn.serializer(), it).toRequestBody(HopuApiClient.JSON)
    }
    val request = requestBuilder(path)
        .let { b ->
            when (method) {
                "GET" -> b.get()
                "POST" -> b.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PUT" -> b.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> b.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
        }
        .build()
    // The use block closes the response even when an exception escapes it, so the connection is
    // released on both the success path and the failure path.
    okHttp.newCall(request).await().use { resp ->
        val text = validate(resp)
        return json.decodeFromString(HopuPhoneRecordingDirectUploadIssueDTO.serializer(), text)
    }
}
