/*
 * Sends a HopuBusinessCheckupTargetsUpdateBody as JSON and decodes the server's
 * HopuBusinessCheckupTargetsDTO; the verb is a parameter, so a PUT is made only when the caller
 * passes "PUT".
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun HopuApiClient.updateBusinessCheckupTargetsPut(
    body: HopuBusinessCheckupTargetsUpdateBody?,
    path: String,
    method: String,
): HopuBusinessCheckupTargetsDTO {
    val requestBody: RequestBody? = body?.let {
        val s = json.encodeToString(HopuBusinessCheckupTargetsUpdateBody.serializer(), it)
        s.toRequestBody(HopuApiClient.JSON)
    }
    // The verb is checked after the builder is created, and any value other than GET, POST, PUT or
    // PATCH throws IllegalStateException before any call is made; the match is case-sensitive, so
    // "put" fails.
    val builder = requestBuilder(path)
    // Methods with a body fall back to an empty JSON object when none is given.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }
    okHttp.newCall(builder.build()).await().use { response ->
        val bodyStr = response.validate()
        return json.decodeFromString(HopuBusinessCheckupTargetsDTO.serializer(), bodyStr)
    }
}
