/*
 * Sends a panoramic-sync initiate request as JSON with the requested verb and decodes the reply
 * into the initiate-result DTO. The steps run in a fixed order: encode, build, execute on the
 * shared client, validate, decode.
 */
package com.lorvetec.workbench.android.api

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun HopuApiClient.initiateVisitFlowFullMouthSyncPost(
    body: HopuPanoramicSyncInitiateRequest?,
    path: String,
    method: String,
): HopuPanoramicSyncInitiateResultDTO {
    val requestBody: RequestBody? = body?.let {
        json.encodeToString(HopuPanoramicSyncInitiateRequest.serializer(), it).toRequestBody(HopuApiClient.JSON)
    }
    val request = requestBuilder(path)
        .let { b ->
            when (method) {
                "GET" -> b.get()
                "POST" -> b.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PUT" -> b.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                "PATCH" -> b.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
                else -> error("Unsupported method $method")
            }
        }
        .build()
    okHttp.newCall(request).await().use { resp ->
        val text = validate(resp)
        return json.decodeFromString(HopuPanoramicSyncInitiateResultDTO.serializer(), text)
    }
}
