/*
 * Encodes an optional string map as a JSON object, sends it to path with the given HTTP method and
 * decodes the validated reply as a staff task notification.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

private suspend fun HopuApiClient.readStaffTaskNotificationRequest(body: Map<String, String>?, path: String, method: String): HopuStaffTaskNotificationDTO {
    // A null map sends no body for GET and the literal {} for PUT, POST and PATCH, so those never
    // go out empty.
    val requestBody = body?.let { json.encodeToString(serializer<Map<String, String>>(), it).toRequestBody(HopuApiClient.JSON) }
    val request = requestBuilder(path)
        .run {
            when (method) {
                "GET" -> get()
                "PUT" -> put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "POST" -> post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> throw IllegalStateException("Unsupported method $method")
            }
        }
        .build()
    return okHttp.newCall(request).await().use { response ->
        val raw = response.validate()
        json.decodeFromString(serializer<HopuStaffTaskNotificationDTO>(), raw)
    }
}
