/*
 * Sends a patient-owner update and returns the patient the server sends back. On the IO dispatcher
 * it encodes the optional body as JSON, picks the verb from method, and decodes the validated
 * response text into HopuPatientDTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updatePatientOwners(
    path: String,
    body: HopuPatientOwnerUpdateDTO?,
    method: String = "PATCH"
): HopuPatientDTO {
    return withContext(Dispatchers.IO) {
        val mediaType = HopuApiClient.JSON
        val requestBody = body?.let { json.encodeToString(it).toRequestBody(mediaType) }
        val request = requestBuilder(path)
            .apply {
                // A null body becomes "{}" for POST, PATCH and PUT, and GET sends no body at all;
                // any other method throws IllegalStateException before a call is made.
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
            json.decodeFromString<HopuPatientDTO>(raw)
        }
    }
}
