/*
 * Writes a temporary nurse substitution over HTTP and returns the server's mutation result, doing
 * encoding, request building and decoding in one suspending call on the client's json and okHttp.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.postNurseTemporarySubstitution(
    body: HopuNurseTemporarySubstitutionWriteDTO?,
    path: String,
    method: String,
): HopuNurseTemporarySubstitutionMutationDTO {
    val requestBody = body?.let { json.encodeToString(HopuNurseTemporarySubstitutionWriteDTO.serializer(), it).toRequestBody(HopuApiClient.JSON) }
    val builder = requestBuilder(path)
    // GET sends no body even when one is given; POST, PATCH and PUT fall back to the literal {}
    // when body is null, so those methods always carry a JSON object.
    val request =
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
            else -> error("Unsupported method $method")
        }.build()
    return okHttp.newCall(request).await().use { response ->
        json.decodeFromString(HopuNurseTemporarySubstitutionMutationDTO.serializer(), response.validate())
    }
}
