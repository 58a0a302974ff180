/*
 * Sends a family-contact update for a patient and returns the whole patient DTO parsed from the
 * reply. The optional body is JSON-encoded, and the verb is picked from the method string.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.patchPatientFamilyContact(
    body: HopuPatientFamilyContactUpdateDTO?,
    path: String,
    method: String,
): HopuPatientDTO {
    val rb: RequestBody? = body?.let { json.encodeToString(it).toRequestBody(HopuApiClient.JSON) }
    // Example: method "PATCH" with a null body produces a PATCH carrying the literal body "{}".
    // Any verb outside the four listed throws IllegalStateException.
    val req = requestBuilder(path).let { b ->
        when (method) {
            "GET" -> b.get()
            "PUT" -> b.put(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            "POST" -> b.post(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> b.patch(rb ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }
    }.build()
    okHttp.newCall(req).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuPatientDTO>(text)
    }
}
