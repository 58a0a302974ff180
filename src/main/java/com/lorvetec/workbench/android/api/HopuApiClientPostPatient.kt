/*
 * Performs one patient request at path with the caller's method, serializing HopuPatientWriteDTO
 * as the body and parsing the reply as HopuPatientDTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.postPatient(
    body: HopuPatientWriteDTO?,
    path: String,
    method: String,
): HopuPatientDTO {
    val requestBody = body?.let { json.encodeToString(HopuPatientWriteDTO.serializer(), it).toRequestBody(HopuApiClient.JSON) }
    val builder = requestBuilder(path)
    val request =
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }.build()
    // await suspends until the call completes; the text returned by validate must be JSON matching
    // HopuPatientDTO or decodeFromString throws a SerializationException.
    return okHttp.newCall(request).await().use { response ->
        json.decodeFromString(HopuPatientDTO.serializer(), response.validate())
    }
}
