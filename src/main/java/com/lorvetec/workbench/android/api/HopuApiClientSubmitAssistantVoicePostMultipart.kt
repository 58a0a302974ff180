/*
 * Builds a multipart form from text fields plus an optional file, posts it, and decodes the
 * validated reply into R.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.decodeFromString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

private suspend inline fun <reified R> HopuApiClient.submitAssistantVoicePostMultipart(fields: Map<String, String>, file: File?, fileFieldName: String, contentType: String, path: String): R {
  // Fields go in map iteration order, and a null file sends the form with no file part; otherwise
  // the file's own name becomes the part's filename.
  val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).also { b -> fields.forEach { (k, v) -> b.addFormDataPart(k, v) }; file?.let { b.addFormDataPart(fileFieldName, it.name, it.asRequestBody(contentType.toMediaType())) } }.build()
  val request = requestBuilder(path).post(multipart).build()
  return await(okHttp.newCall(request)).use { response -> json.decodeFromString<R>(validate(response)) }
}
