/*
 * Posts plain text fields and one file as a multipart form to the client's path, then decodes the
 * validated response text into T with the client's json instance.
 */
package com.lorvetec.workbench.android.api

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import kotlinx.serialization.serializer

internal suspend inline fun <reified T> HopuApiClient.postMultipart(
    fields: Map<String, String>,
    file: File,
    fileFieldName: String,
    contentType: String,
    path: String
): T {
    val fileRequest = file.asRequestBody(contentType.toMediaType())
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM).apply {
            // Text parts go first, in map iteration order; the file part follows, carrying the
            // file's own name.
            fields.forEach { (name, value) ->
                addFormDataPart(name, value)
            }
        }
        .addFormDataPart(fileFieldName, file.name, fileRequest)
        .build()
    val request = requestBuilder(path).post(body).build()
    okHttp.newCall(request).await().use { response ->
        val payload = response.validate()
        return json.decodeFromString(serializer<T>(), payload)
    }
}
