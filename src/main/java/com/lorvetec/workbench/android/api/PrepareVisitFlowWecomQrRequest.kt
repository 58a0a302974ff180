/*
 * Runs a request with a chosen verb against path and parses the validated reply text as
 * HopuCheckoutWecomQrDTO. Any map body is encoded as a JSON object whose keys and values are all
 * strings.
 */
package com.lorvetec.workbench.android.api

import com.lorvetec.workbench.android.api.HopuApiClient.Companion.JSON
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.prepareVisitFlowWecomQrRequest(
    body: Map<String, String>?,
    path: String,
    method: String,
): HopuCheckoutWecomQrDTO {
    val requestBody = body?.let {
        json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it).toRequestBody(JSON)
    }
    val request = requestBuilder(path)
        .run {
            when (method) {
                "GET" -> get()
                "POST" -> post(requestBody ?: "{}".toRequestBody(JSON))
                "PUT" -> put(requestBody ?: "{}".toRequestBody(JSON))
                "PATCH" -> patch(requestBody ?: "{}".toRequestBody(JSON))
                else -> error("Unsupported method $method")
            }
        }
        .build()
    // use closes the response even if validate or decoding throws.
    okHttp.newCall(request).await().use { response ->
        val text = response.validate()
        return json.decodeFromString<HopuCheckoutWecomQrDTO>(text)
    }
}
