/*
 * Serves canned JSON for a fixed set of clinic API paths without touching the network.
 * HopuMockApiClient wires the interceptor into an OkHttpClient, and each request goes through
 * answer. answer splits the path below /api/v1/clinic/, dispatches on the method plus the trailing
 * segments, and wraps the chosen status and text in a Response. The assessment store and the
 * overview counter both live as long as the interceptor, so earlier requests shape later answers.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * Both base URLs point at the same placeholder host, and the count is handed to the interceptor so
 * that many overview requests answer 503 first.
 */
fun HopuMockApiClient(
    recordingOverviewFailuresBeforeSuccess: Int = 0,
): HopuApiClient = HopuApiClient(
    "https://mock-api.example",
    "https://mock-api.example",
    OkHttpClient.Builder()
        .addInterceptor(HopuMockApiInterceptor(recordingOverviewFailuresBeforeSuccess))
        .build(),
)

/**
 * Answers the oral-assessment endpoints from an [AssessmentMockStore] (the records of
 * [AssessmentMockFixtures] stand behind writes to unknown ids), and the recording list and
 * overview from [MockRecordingRow]s; the overview fails [recordingOverviewFailuresBeforeSuccess]
 * times first. Nothing goes to the network: other paths answer 404.
 */
class HopuMockApiInterceptor(private val recordingOverviewFailuresBeforeSuccess: Int = 0) : Interceptor {
    private val store = AssessmentMockStore()
    // Parsed once at construction; only its "child" object is read, as the template used when the
    // store has no report for an id.
    private val fixtures = Json.parseToJsonElement(AssessmentMockFixtures.raw).jsonObject
    // Counts every overview request over this instance's lifetime, failed ones included.
    private var overviewCalls = 0
    private val recordings = listOf(
        MockRecordingRow("rec-1", "已完成", "2026-10-06 10:20:00", 620, "测试销售", bound = true),
        MockRecordingRow("rec-2", "待认领", "2026-10-06 11:05:00", 305, "测试销售", bound = false),
    )

    // Never calls proceed, so the chain always ends here.
    override fun intercept(chain: Interceptor.Chain): Response = answer(chain.request())

    fun answer(request: Request): Response {
        val url = request.url
        // An absent or blank body becomes "{}", so an empty request still parses as a JSON object
        // in the precheck branch.
        val body = request.body?.let { Buffer().also(it::writeTo).readUtf8() }?.ifBlank { null } ?: "{}"
        // Example: /api/v1/clinic/oral-assessments/42/authorize gives [oral-assessments, 42,
        // authorize]. A path without that prefix gives an empty list and falls through to 404.
        val parts = url.encodedPath.substringAfter("/api/v1/clinic/", "").split('/').filter(String::isNotEmpty)
        val method = request.method
        val fallback = { id: String? ->
            fixtures.getValue("child").jsonObject
                .let { if (id == null) it else JsonObject(it + ("id" to JsonPrimitive(id))) }
                .toString()
        }
        val (code, text) = when {
            parts.firstOrNull() == "oral-assessments" -> {
                val id = parts.getOrNull(1)
                // Keys on the method plus the segments after the id, so POST .../42/wecom-send
                // matches [POST, wecom-send]. A bare collection path has no id and can only match
                // [GET] or [POST].
                when (listOf(method) + parts.drop(2)) {
                    listOf("GET") -> if (id == null) 200 to store.page(url)
                        else store.report(id, url.queryParameter("ipad_safe") == "true")?.let { 200 to it }
                            ?: (404 to error("NOT_FOUND", "评估报告不存在"))
                    // A POST with an id and no further segment is rejected, so creation happens
                    // only on the collection path.
                    listOf("POST") -> if (id == null) 200 to store.write(null, body, fallback(null))
                        else 404 to error("NOT_FOUND", "接口不存在")
                    // The stored report, or else the fixture stamped with this id, is passed as
                    // the base for the write.
                    listOf("PATCH") -> 200 to store.write(id, body, store.report(id!!) ?: fallback(id))
                    listOf("DELETE") -> { store.delete(id!!); 200 to "{}" }
                    listOf("POST", "generate") -> store.report(id!!)?.let { 200 to it }
                        ?: (404 to error("NOT_FOUND", "评估报告不存在"))
                    listOf("POST", "authorize", "precheck") -> 200 to store.precheck(
                        Json.parseToJsonElement(body).jsonObject["phone"]?.jsonPrimitive?.content.orEmpty(),
                    )
                    listOf("POST", "authorize") -> 200 to store.authorize(id!!, body, store.report(id) ?: fallback(id))
                    listOf("GET", "delivery") -> 200 to store.delivery(id!!, callbackAfter = 2)
                    listOf("POST", "wecom-qr", "refresh") -> 200 to store.refresh(id!!)
                    listOf("POST", "wecom-send") -> 200 to store.send(id!!)
                    else -> 404 to error("NOT_FOUND", "接口不存在")
                }
            }
            // Post-increment: with 2 failures configured, calls 0 and 1 get 503 and calls from 2
            // onward get 200. The average uses integer division: (620 + 305) / 2 = 462.
            parts == listOf("recordings", "overview") && method == "GET" ->
                if (overviewCalls++ < recordingOverviewFailuresBeforeSuccess) 503 to error("UNAVAILABLE", "统计加载失败")
                else 200 to """{"scope":"mine","scopeLabel":"我的","range":"today","endTime":"2026-10-06T23:59:59+08:00","count":${recordings.size},"totalDurationSeconds":${recordings.sumOf { it.durationSeconds }},"averageDurationSeconds":${recordings.sumOf { it.durationSeconds } / recordings.size}}"""
            // page_size equals the row count, so every row appears on page 1.
            parts == listOf("recordings") && method == "GET" ->
                200 to """{"items":[${recordings.joinToString(",") { it.json() }}],"total":${recordings.size},"page":1,"page_size":${recordings.size}}"""
            else -> 404 to error("NOT_FOUND", "接口不存在：$method ${url.encodedPath}")
        }
        // Every status other than 200 gets the message "Error", while the body stays JSON either
        // way.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(if (code == 200) "OK" else "Error")
            .body(text.toResponseBody("application/json; charset=utf-8".toMediaType()))
            .build()
    }

    // Builds the error body by string interpolation, with the code and message inserted as given.
    private fun error(code: String, message: String) = """{"code":"$code","message":"$message"}"""
}
