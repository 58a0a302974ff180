/*
 * Runs a GET on the IO dispatcher and decodes the validated body into the reified type;
 * forceRefresh skips the HTTP cache.
 */
package com.lorvetec.workbench.android.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.CacheControl

/** GET 请求；forceRefresh 时绕过 HTTP 缓存直接请求网络。 */
internal suspend inline fun <reified T> HopuApiClient.get(path: String, forceRefresh: Boolean = false): T = withContext(Dispatchers.IO) {
    val request = requestBuilder(path).apply {
        if (forceRefresh) {
            cacheControl(CacheControl.FORCE_NETWORK)
            header("Pragma", "no-cache")
        }
    }.get().build()
    okHttp.newCall(request).await().use { response -> json.decodeFromString<T>(validate(response)) }
}
