// Stand-in for the clinic server: the outreach sites (点位) of each clinic, kept here, and the
// oral-assessment endpoints, handed on to the app's own mock (HopuMockApiInterceptor) unchanged
// (but for the delivery of a report held for a manual send).
package standin.backend

import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuClinicSiteDTO
import com.lorvetec.workbench.android.api.HopuMockApiInterceptor
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import java.time.OffsetDateTime
import java.util.UUID

/** The sites of both clinics (ClinicState.siteAssessments.sites) and the assessment mock behind the reports. */
class SiteAssessmentState {
    val sites = mutableListOf<Pair<String, HopuClinicSiteDTO>>()
    val mock = HopuMockApiInterceptor()
    /** Reports whose welcome waits for 立即发送 once the customer has added WeCom (the mock sends it at once). */
    val manualSend = mutableSetOf<String>()
    /** The sends (wecom-send) each report has had. */
    val sends = mutableMapOf<String, Int>()

    init {
        // The mock's reports are filed under "test-site" (and new ones without a site under "site-mall").
        sites += "t-1" to HopuClinicSiteDTO(
            "test-site",
            "测试社区点位",
            "长期驻点",
            "启用",
            "s-1",
            "王院长",
            "幸福社区服务中心",
            createdAt = "2026-09-01T09:00:00+08:00",
        )
        sites += "t-1" to HopuClinicSiteDTO(
            "site-mall",
            "万达广场活动",
            "线下活动",
            "启用",
            "s-5",
            "孙销售",
            "万达广场一层中庭",
            createdAt = "2026-09-15T09:00:00+08:00",
        )
        sites += "t-2" to HopuClinicSiteDTO(
            "site-east",
            "东城小学",
            "长期驻点",
            "启用",
            "s-8",
            "郑医生",
            "东城小学医务室",
            createdAt = "2026-09-20T09:00:00+08:00",
        )
    }

    /** The report counts of a site, read from the mock's own list. */
    fun withCounts(site: HopuClinicSiteDTO): HopuClinicSiteDTO {
        fun total(extra: String) =
            mock.answer(
                Request.Builder()
                    .url("http://mock/api/v1/clinic/oral-assessments?page=true&limit=1&site_id=${site.id}$extra")
                    .build(),
            )
            .use { Json.parseToJsonElement(it.body!!.string()).jsonObject.getValue("total").jsonPrimitive.int }
        return site.copy(
            reportCount = total(""),
            authorizedPhoneCount = total("&phone_authorized=true"),
            wechatAddedCount = total("&wechat_added=true"),
        )
    }
}

private fun Exchange.siteOf(id: String) =
    state.siteAssessments.sites.indexOfFirst { it.first == me.tenantId && it.second.id == id }
    .takeIf { it >= 0 } ?: throw ApiError(404, "点位不存在", "NOT_FOUND")

private fun Exchange.writeSite(current: HopuClinicSiteDTO?): HopuClinicSiteDTO {
    val name = (if (current == null) required("name", "请输入点位名称") else text("name") ?: current.name).trim()
    if (name.isBlank()) throw ApiError(400, "请输入点位名称", "VALIDATION_ERROR")
    val now = OffsetDateTime.now().toString()
    val base = current ?: HopuClinicSiteDTO("site-${UUID.randomUUID()}", name, "长期驻点", createdAt = now)
    return base.copy(
        name = name,
        siteType = text("site_type") ?: base.siteType,
        status = text("status") ?: base.status ?: "启用",
        ownerName = text("owner_name") ?: base.ownerName ?: me.name,
        ownerId = text("owner_id") ?: base.ownerId ?: me.id,
        address = text("address") ?: base.address,
        contactName = text("contact_name") ?: base.contactName,
        contactPhone = text("contact_phone") ?: base.contactPhone,
        notes = text("notes") ?: base.notes,
        active = (body["active"] as? JsonPrimitive)?.booleanOrNull ?: base.active,
        updatedAt = now,
    )
}

// The request goes to the mock as it came (path, query, method, body); its answer goes back as it is, or as
// [rewrite] makes it.
private fun Exchange.handOnToMock(rewrite: (String) -> String = { it }): MockResponse {
    val bytes = request.body.readByteArray()
    val mockRequest = Request.Builder().url(request.requestUrl!!)
        .method(
            request.method!!,
            if (request.method == "GET" || request.method == "DELETE") null else bytes.toRequestBody(),
        )
        .build()
    return state.siteAssessments.mock.answer(mockRequest).use { response ->
        MockResponse()
            .setResponseCode(response.code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(rewrite(response.body!!.string()))
    }
}

// A one-page PDF with the report's number, name and summary: the stand-in for the server's rendering.
private fun reportPdf(title: String, lines: List<String>): ByteArray {
    val text = (listOf(title) + lines)
        .mapIndexed { i, line ->
            "BT /F1 12 Tf 50 ${780 - i * 18} Td (${line.filter { it.code < 128 }.replace("(", "").replace(")", "")}) Tj ET"
        }
        .joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

internal val assessmentRoutes = listOf(
    Route("GET", "/api/v1/clinic/sites") {
        ok(
            state.siteAssessments.sites.filter { it.first == me.tenantId }
                .map { state.siteAssessments.withCounts(it.second) },
        )
    },
    Route("POST", "/api/v1/clinic/sites") {
        val site = writeSite(null)
        state.siteAssessments.sites += me.tenantId to site
        ok(site)
    },
    Route("PATCH", "/api/v1/clinic/sites/{id}") {
        val index = siteOf(params[0])
        val site = writeSite(state.siteAssessments.sites[index].second)
        state.siteAssessments.sites[index] = me.tenantId to site
        ok(state.siteAssessments.withCounts(site))
    },
    // A site that still has reports stays: the reports would lose their site.
    Route("DELETE", "/api/v1/clinic/sites/{id}") {
        val index = siteOf(params[0])
        if ((state.siteAssessments.withCounts(state.siteAssessments.sites[index].second).reportCount ?: 0) > 0) {
            throw ApiError(409, "该点位已有评估报告，不能删除；请先处理关联的评估报告。", "SITE_IN_USE")
        }
        state.siteAssessments.sites.removeAt(index)
        ok(mapOf("ok" to true))
    },
    Route("POST", "/api/v1/clinic/oral-assessments/{id}/wecom-send") {
        state.siteAssessments.sends.merge(params[0], 1, Int::plus)
        handOnToMock()
    },
    // A report held for a manual send stays at "added" with its send open where the mock has sent the welcome.
    Route("GET", "/api/v1/clinic/oral-assessments/{id}/delivery") {
        handOnToMock { body ->
            val delivery = Json.decodeFromString<HopuAssessmentDeliveryDTO>(body)
            if (params[0] !in state.siteAssessments.manualSend || delivery.stage != "welcome_sent") body
            else Json.encodeToString(
                delivery.copy(
                    stage = "added", welcomeStatus = "", progress = "wecom_added", canSend = true, terminal = false,
                ),
            )
        }
    },
    Route("GET", "/api/v1/clinic/oral-assessments/{id}/report.pdf") {
        val report = state.siteAssessments.mock
            .answer(Request.Builder().url("http://mock/api/v1/clinic/oral-assessments/${params[0]}").build())
            .use {
                if (it.code != 200) throw ApiError(404, "评估报告不存在", "NOT_FOUND")
                Json.parseToJsonElement(it.body!!.string()).jsonObject
            }
        val field = { key: String -> (report[key] as? JsonPrimitive)?.content.orEmpty() }
        MockResponse().setHeader("Content-Type", "application/pdf")
            .setBody(
                okio.Buffer().write(
                    reportPdf(
                        "Oral assessment report ${field("reportNumber")}",
                        listOf("id: ${field("id")}", "age: ${field("age")}", "findings: ${field("findingCount")}"),
                    ),
                ),
            )
    },
) + listOf("GET", "POST", "PATCH", "DELETE").map { method ->
    Route(method, "/api/v1/clinic/oral-assessments(/.*)?") { handOnToMock() }
}
