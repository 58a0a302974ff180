/*
 * Issues one request for a nurse temporary substitution. The write DTO, if present, becomes a JSON
 * body, the method argument picks the verb, and the validated response text is parsed into a
 * mutation DTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.patchNurseTemporarySubstitution(
    body: HopuNurseTemporarySubstitutionWriteDTO?,
    path: String,
    method: String,
): HopuNurseTemporarySubstitutionMutationDTO {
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
    // use closes the response even if decoding throws, and a reply that does not fit the mutation
    // DTO raises a serialization exception to the caller.
    okHttp.newCall(req).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuNurseTemporarySubstitutionMutationDTO>(text)
    }
}
