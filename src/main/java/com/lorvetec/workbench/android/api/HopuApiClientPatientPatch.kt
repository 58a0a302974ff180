/*
 * Applies a patient update through one request whose verb comes from method, encoding the optional
 * update DTO as JSON and decoding the validated response as a patient DTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.patchPatient(
    body: HopuPatientUpdateDTO?,
    path: String,
    method: String,
): HopuPatientDTO {
    val rb: RequestBody? = body?.let { json.encodeToString(it).toRequestBody(HopuApiClient.JSON) }
    val req = requestBuilder(path).let { b ->
        when (method) {
            "GET" -> b.get()
            "PUT" -> b.put(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            "POST" -> b.post(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> b.patch(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    // The text passed to the decoder comes from validate(), and use closes the response once the
    // DTO is returned or an exception escapes.
    okHttp.newCall(req).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuPatientDTO>(text)
    }
}
