/*
 * Sends a HopuStaffWriteDTO as JSON with the given verb and decodes the reply into HopuStaffDTO,
 * following the same build, await and decode steps as the other typed helpers here.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun HopuApiClient.postStaff(
    body: HopuStaffWriteDTO? = null,
    path: String,
    method: String,
): HopuStaffDTO = withContext(Dispatchers.IO) {
    val requestBody = body?.let {
        json.encodeToString(HopuStaffWriteDTO.serializer(), it).toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }
    // Decoding runs inside use, so the response is closed once the string from validate is decoded
    // or either step throws.
    okHttp.newCall(builder.build()).await().use {
        json.decodeFromString(HopuStaffDTO.serializer(), validate(it))
    }
}
