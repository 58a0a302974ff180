/*
 * Sends one JSON request from HopuApiClient on the IO dispatcher. An optional body of type B is
 * encoded, a builder for path gets the HTTP verb, and the string that validate returns for the
 * response is decoded into T. Reified B and T let serializers come from the json module at each
 * call site.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified B, reified T> HopuApiClient.execute(
    body: B? = null,
    path: String,
    method: String,
): T = withContext(Dispatchers.IO) {
    val requestBody = body?.let {
        json.encodeToString(json.serializersModule.serializer<B>(), it).toRequestBody(HopuApiClient.JSON)
    }
    val builder = requestBuilder(path)
    // Methods that carry a body fall back to an empty JSON object.
    when (method) {
        "GET" -> builder.get()
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> error("Unsupported method $method")
    }
    // use closes the response even when validate or decoding throws.
    okHttp.newCall(builder.build()).await().use { r ->
        json.decodeFromString<T>(json.serializersModule.serializer<T>(), validate(r))
    }
}
