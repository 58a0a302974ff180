/*
 * Sends one HTTP call through the client's OkHttp instance and parses the reply as a
 * HopuChairsideStateDTO. An optional string map becomes the JSON body, the method string selects
 * the builder call, and the text returned by client.validate is decoded with the client's Json.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun skipChairsideIntraoralPost(
  body: Map<String, String>?,
  client: HopuApiClient,
  path: String,
  method: String,
): HopuChairsideStateDTO {
  // Stays null when no map is passed; GET ignores it either way.
  val requestBody = body?.let {
    client.json.encodeToString(MapSerializer(String.serializer(), String.serializer()), it)
      .toRequestBody(HopuApiClient.JSON)
  }
  val builder = client.requestBuilder(path = path)
  // Write methods without a body still send an empty JSON object.
  val request = when (method) {
    "GET" -> builder.get()
    "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
    "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
    "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
    else -> error("Unsupported method $method")
  }.build()

  // use closes the response even if validate or decoding throws.
  with(client) { okHttp.newCall(request).await() }.use { response ->
    val raw = client.validate(response)
    return client.json.decodeFromString(HopuChairsideStateDTO.serializer(), raw)
  }
}
