/*
 * Sends an optional doctor-nurse pairing write body to a caller-given path with the chosen HTTP
 * method, then decodes the validated response text as a pairing DTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updateDoctorNursePairing(
        body: HopuDoctorNursePairingWriteDTO?,
        path: String,
        method: String,
): HopuDoctorNursePairingDTO {
    // A null body leaves this null, so POST, PUT and PATCH fall back to an empty JSON object.
    val payload =
            body?.let { value ->
                json.encodeToString(HopuDoctorNursePairingWriteDTO.serializer(), value)
                        .toRequestBody(HopuApiClient.JSON)
            }
    // An unrecognized method string, lowercase ones included, throws IllegalStateException below
    // without calling the server.
    val requestBuilder = requestBuilder(path)
    // Write methods without a body send an empty JSON object.
    val request =
            when (method) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PUT" -> requestBuilder.put(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> requestBuilder.patch(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
    // use closes the response whether decoding succeeds or throws.
    okHttp.newCall(request.build()).await().use { response ->
        return json.decodeFromString(
                HopuDoctorNursePairingDTO.serializer(),
                response.validate(),
        )
    }
}
