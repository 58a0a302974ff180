/*
 * Sends an optional avatar update body to a caller-given path with the chosen HTTP method, then
 * decodes the validated response text as a staff DTO.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.updateCurrentStaffAvatar(
        body: HopuStaffAvatarUpdateDTO?,
        path: String,
        method: String,
): HopuStaffDTO {
    // The body is serialized only when it is non-null, and a GET ignores it even when it is
    // present.
    val payload =
            body?.let { value ->
                json.encodeToString(HopuStaffAvatarUpdateDTO.serializer(), value)
                        .toRequestBody(HopuApiClient.JSON)
            }
    // Only the exact uppercase strings GET, POST, PUT and PATCH are accepted; any other value
    // fails through error().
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
    // The return inside use leaves the function only after the response is closed.
    okHttp.newCall(request.build()).await().use { response ->
        return json.decodeFromString(
                HopuStaffDTO.serializer(),
                response.validate(),
        )
    }
}
