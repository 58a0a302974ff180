/*
 * Sends an optional full-mouth doctor confirmation payload to a caller-given path with the chosen
 * HTTP method, then decodes the validated response text as a full-mouth record DTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updateFullMouthToothTags(
        body: HopuFullMouthDoctorConfirmPayload?,
        path: String,
        method: String,
): HopuFullMouthRecordDTO {
    // A supplied body is ignored for GET, and with no body the write branches send "{}".
    val payload =
            body?.let { value ->
                json.encodeToString(HopuFullMouthDoctorConfirmPayload.serializer(), value)
                        .toRequestBody(HopuApiClient.JSON)
            }
    // The order of the branches below has no effect; the method string must match one case exactly
    // or error() throws.
    val requestBuilder = requestBuilder(path)
    // Write methods without a body send an empty JSON object.
    val request =
            when (method) {
                "GET" -> requestBuilder.get()
                "PUT" -> requestBuilder.put(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                "POST" -> requestBuilder.post(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> requestBuilder.patch(payload ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
    // use closes the response even if decoding throws.
    okHttp.newCall(request.build()).await().use { response ->
        return json.decodeFromString(
                HopuFullMouthRecordDTO.serializer(),
                response.validate(),
        )
    }
}
