/*
 * Sends a timeline-read input as JSON to the given path and decodes the reply into a timeline-read
 * DTO. It follows the same encode, build, execute, validate and decode order as the receiver's
 * other call helpers.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.markAssistantTimelineReadPost(
    body: HopuAssistantTimelineReadIn?,
    path: String,
    method: String,
): HopuAssistantTimelineReadDTO {
    val requestBody: RequestBody? = body?.let {
        json.encodeToString(HopuAssistantTimelineReadIn.serializer(), it).toRequestBody(HopuApiClient.JSON)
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
    okHttp.newCall(request).await().use { resp ->
        val text = validate(resp)
        // The return inside use exits the whole function with the decoded DTO, and a reply whose
        // JSON does not fit the DTO throws a serialization exception instead.
        return json.decodeFromString(HopuAssistantTimelineReadDTO.serializer(), text)
    }
}
