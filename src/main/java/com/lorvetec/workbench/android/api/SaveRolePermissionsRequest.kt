/*
 * Sends one role-permission save call: an optional HopuRolePermissionSaveDTO is encoded to JSON
 * and sent to path with the chosen method, and the reply is decoded as a list of
 * HopuRolePermissionDTO.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.builtins.ListSerializer
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun saveRolePermissionsRequest(
    client: HopuApiClient,
    body: HopuRolePermissionSaveDTO?,
    path: String,
    method: String,
): List<HopuRolePermissionDTO> {
    // A null body leaves this null, and for GET the encoded body is never attached.
    val requestBody = body?.let {
        client.json.encodeToString(HopuRolePermissionSaveDTO.serializer(), it)
            .toRequestBody(HopuApiClient.JSON)
    }
    val builder = client.requestBuilder(path)
    val request = when (method) {
        "GET" -> builder.get()
        "PUT" -> builder.put(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "POST" -> builder.post(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        "PATCH" -> builder.patch(requestBody ?: "{}".toRequestBody(HopuApiClient.JSON))
        else -> throw IllegalStateException("Unsupported method $method")
    }.build()
    // use closes the response even when client.validate or decoding throws.
    return client.await(client.okHttp.newCall(request)).use { response ->
        client.json.decodeFromString(ListSerializer(HopuRolePermissionDTO.serializer()), client.validate(response))
    }
}
