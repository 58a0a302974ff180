/*
 * Sends login credentials as a flat JSON object of strings and decodes the reply as
 * HopuLoginResponse. The verb is taken from the method string, and the response is checked by
 * client.validate.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal class PasswordLoginPost(
    private val body: Map<String, String>?,
    private val client: HopuApiClient,
    private val path: String,
    private val method: String
) {
    suspend operator fun invoke(): HopuLoginResponse {
        val requestBody = body?.let {
            val json = client.json
            // Each map entry becomes one string property, so mapOf("a" to "1", "b" to "2") encodes
            // as {"a":"1","b":"2"}.
            val encoded = json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
            encoded.toRequestBody(HopuApiClient.JSON)
        }
        val request = client.requestBuilder(path)
            .apply {
                when (method) {
                    "GET" -> get()
                    "POST" -> post(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    "PATCH" -> patch(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    "PUT" -> put(requestBody ?: HopuApiClient.JSON.let { mediaType -> "{}".toRequestBody(mediaType) })
                    else -> error("Unsupported method $method")
                }
            }
            .build()
        // use closes the response once the text is read, including when validation or decoding
        // throws. The return leaves invoke from inside the block.
        client.await(client.okHttp.newCall(request)).use { response ->
            val text = client.validate(response)
            return client.json.decodeFromString(HopuLoginResponse.serializer(), text)
        }
    }
}
