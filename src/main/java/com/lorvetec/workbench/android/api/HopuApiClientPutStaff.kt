/*
 * Writes a staff record, by default with PUT, and decodes the server's reply into HopuStaffDTO,
 * doing all network and parsing work on the IO dispatcher.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updateStaff(
    path: String,
    body: HopuStaffWriteDTO?,
    method: String = "PUT"
): HopuStaffDTO {
    return withContext(Dispatchers.IO) {
        val mediaType = HopuApiClient.JSON
        // A null body sent with PUT still goes out as "{}", not as an empty body.
        val requestBody = body?.let { json.encodeToString(it).toRequestBody(mediaType) }
        val request = requestBuilder(path)
            .apply {
                when (method) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: "{}".toRequestBody(mediaType))
                    "PATCH" -> patch(requestBody ?: "{}".toRequestBody(mediaType))
                    "PUT" -> put(requestBody ?: "{}".toRequestBody(mediaType))
                    else -> error("Unsupported method $method")
                }
            }
            .build()

        okHttp.newCall(request).await().use { response ->
            val raw = response.validate()
            // Decoding uses the client's shared json instance, so its settings decide how unknown
            // or missing fields are handled.
            json.decodeFromString<HopuStaffDTO>(raw)
        }
    }
}
