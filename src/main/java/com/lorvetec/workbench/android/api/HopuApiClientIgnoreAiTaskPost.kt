/*
 * Sends a task-ignore payload as JSON to the given path with the caller-chosen HTTP verb, and
 * decodes the reply into a task DTO. The payload is encoded first, then the request is built, run
 * on the receiver's shared client, and its validated body text is decoded.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.ignoreAiTaskPost(
    body: HopuTaskIgnorePayload?,
    path: String,
    method: String,
): HopuTaskDTO {
    val requestBody: RequestBody? = body?.let {
        json.encodeToString(HopuTaskIgnorePayload.serializer(), it).toRequestBody(HopuApiClient.JSON)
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
        return json.decodeFromString(HopuTaskDTO.serializer(), text)
    }
}
