/*
 * Keeps a server-sent event stream of recording events open and calls a callback whenever a
 * recordings_changed event block ends. watch loops forever: each watchOnce opens one HTTP
 * connection on the IO dispatcher, reads lines until the stream closes, and watch then waits
 * reconnectDelayMillis before reconnecting. Errors are swallowed and retried, except a
 * HopuApiException whose stopsEventStream is true, which ends watching.
 */
package com.lorvetec.workbench.android.api

import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class RecordingEventsWatcher(
    private val api: HopuApiClient,
    private val okHttp: OkHttpClient = OkHttpClient.Builder().build(),
    private val reconnectDelayMillis: Long = RECONNECT_DELAY_MS,
) {
    suspend fun watch(onChanged: suspend () -> Unit) {
        while (coroutineContext.isActive) {
            try {
                watchOnce(onChanged)
            } catch (error: Throwable) {
                // Cancellation is caught here too; the loop still ends because isActive is then
                // false.
                if ((error as? HopuApiException)?.stopsEventStream == true) return
            }
            if (coroutineContext.isActive) delay(reconnectDelayMillis)
        }
    }

    private suspend fun watchOnce(onChanged: suspend () -> Unit) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(api.recordingEventsUrl())
            .header("Accept", "text/event-stream")
            .apply { api.accessToken?.let { header("Authorization", "Bearer $it") } }
            .build()
        okHttp.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) {
                // Only 401 reports expired authentication, but both 401 and 403 throw
                // HopuApiException so watch can stop.
                if (response.code == 401) api.reportAuthenticationExpired()
                throw HopuApiException(response.code, "录音事件连接失败（${response.code}）")
            }
            if (!response.isSuccessful) throw IOException("录音事件连接失败（${response.code}）")
            val source = response.body?.source() ?: throw IOException("录音事件响应为空")
            // Holds the event field of the current block; a blank line dispatches it and resets
            // it, and other fields are ignored.
            var eventName = ""
            while (isActive) {
                // A null line means the stream ended, so watchOnce returns normally and watch
                // reconnects.
                val line = source.readUtf8Line()?.trim() ?: break
                if (line.isBlank()) {
                    if (eventName == "recordings_changed") {
                        withContext(Dispatchers.Main) { onChanged() }
                    }
                    eventName = ""
                } else if (line.startsWith("event:")) {
                    eventName = line.removePrefix("event:").trim()
                }
            }
        }
    }

    companion object {
        private const val RECONNECT_DELAY_MS = 3_000L
    }
}

private val HopuApiException.stopsEventStream: Boolean
    get() = isAuthExpired || statusCode == 403
