/*
 * Uploads string fields and an optional file as a multipart form POST. It then decodes the
 * validated response text with a serializer looked up at run time from resultType.
 */
package com.lorvetec.workbench.android.api

import java.io.File
import kotlin.reflect.KType
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal class MultipartPost<T : Any>(
    private val fields: Map<String, String>,
    private val file: File?,
    private val fileFieldName: String,
    private val contentType: String,
    private val client: HopuApiClient,
    private val path: String,
    // Type of the decoded response, looked up in the client's serializers module
    private val resultType: KType
) {
    /**
     * The cast is unchecked: if resultType does not describe T, the error appears as a
     * ClassCastException where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(): T {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (key, value) -> multipart.addFormDataPart(key, value) }
        file?.let { value -> multipart.addFormDataPart(fileFieldName, value.name, value.asRequestBody(contentType.toMediaType())) }
        // With an empty fields map and a null file, multipart.build() throws, since OkHttp rejects
        // a multipart body with no parts.
        val request = client.requestBuilder(path).post(multipart.build()).build()
        client.await(client.okHttp.newCall(request)).use { response ->
            return client.json.decodeFromString(client.json.serializersModule.serializer(resultType), client.validate(response)) as T
        }
    }
}
