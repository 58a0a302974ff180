/*
 * Sends an optional clinic site write body to a caller-given path with the chosen HTTP method,
 * then decodes the validated response text as a clinic site DTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updateClinicSite(
        body: HopuClinicSiteWriteDTO?,
        path: String,
        method: String,
): HopuClinicSiteDTO {
    // This is null when body is null, so GET sends nothing and the write methods send "{}".
    val payload =
            body?.let { value ->
                json.encodeToString(HopuClinicSiteWriteDTO.serializer(), value)
                        .toRequestBody(HopuApiClient.JSON)
            }
    // Method names must match exactly, so "post" or "DELETE" throws IllegalStateException before
    // any request is made.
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
    // use closes the response even when decoding throws.
    okHttp.newCall(request.build()).await().use { response ->
        return json.decodeFromString(
                HopuClinicSiteDTO.serializer(),
                response.validate(),
        )
    }
}
