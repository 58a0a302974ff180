/*
 * Serves oral assessment records as JSON strings from memory, for list, detail, write, phone
 * precheck, authorization and delivery calls. Records are kept as raw JsonObject values and
 * decoded into HopuOralAssessmentDTO whenever a field must be read or a projection applied. page
 * merges the stored records with an optional list supplied by the caller, then filters and pages
 * them. write rebuilds a record's report from its capture, while authorize, delivery, refresh and
 * send move each id through the polls, ready and queued collections. Every method except precheck
 * is @Synchronized on the instance, and precheck reads no shared state.
 */
package com.lorvetec.workbench.android.api

import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl

/**
 * Deterministic in-memory store behind the mocked oral assessment endpoints.
 */
class AssessmentMockStore {
  /**
   * ignoreUnknownKeys lets decode turn a full stored record into a DTO, and lets write and
   * authorize parse request bodies, without failing on JSON keys the target class does not
   * declare.
   */
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Holds two seed records keyed "child" and "zero" that serve two purposes. They are the store's
   * starting contents, and write also uses their "report" objects as templates. The "child" entry
   * has one photo with two findings, a caries finding on tooth 75 and an area calculus finding, so
   * it counts one tooth and two problems. The "zero" entry has no photos and no findings, and
   * noIssueConfirmed is true. Its createdAt uses a space instead of "T" and has no offset, which
   * matters for the date filter in page.
   */
  private val templates: JsonObject = json.parseToJsonElement("""
{
  "child": {
    "id": "assessment-child",
    "publicToken": "test-token-child",
    "customerAuthPath": "/spot-assessment/test-token-child",
    "siteId": "test-site",
    "siteName": "测试社区点位",
    "siteType": "长期驻点",
    "patientId": null,
    "operatorId": "",
    "operatorName": "测试销售",
    "customerName": "测试孩子",
    "rawCustomerName": "测试孩子",
    "gender": "女",
    "age": "8",
    "phone": "",
    "phoneAuthorized": false,
    "phoneRelation": "self",
    "wechatAdded": false,
    "status": "已评估完成",
    "source": "长期驻点",
    "photos": [
      {
        "id": "problem-photo",
        "angle": "问题牙照片",
        "url": "https://example.test/problem.jpg",
        "findingLabel": "75 蛀牙（龋齿）"
      }
    ],
    "manualAnnotations": [],
    "report": {
      "schemaVersion": 2,
      "mode": "manual",
      "dentitionStage": "mixed",
      "copyVersion": "2026-09-12",
      "numbers": {
        "problemTotal": 2,
        "toothCount": 1,
        "regionCount": 1
      },
      "findings": [
        {
          "id": "18151867-ce5d-5c03-848e-73fc5cea1442",
          "toothCode": "75",
          "toothLabel": "左下第二颗乳磨牙",
          "region": "",
          "issueTag": "tooth.caries_suspected",
          "issueLabel": "蛀牙（龋齿）",
          "scope": "tooth",
          "toothKind": "deciduous",
          "toothClass": "primary_molar",
          "photoId": "problem-photo",
          "photoIds": [
            "problem-photo"
          ],
          "photoUrls": [
            "https://example.test/problem.jpg"
          ],
          "segments": {
            "observed": "这是孩子后面的乳磨牙，一般要到9到12岁左右才换，还替下面的恒牙占着位置。照片上沟里或牙缝处有颜色变深、缺损的地方，现场记录为可能的蛀牙。",
            "meaning": "乳牙外层薄，蛀起来通常比恒牙快。乳磨牙之间接触面宽，牙缝里的蛀牙从外面常常看不全，孩子早期一般不喊疼。范围和深浅，医生会结合检查判断。",
            "ifUntreated": "乳磨牙蛀了可能慢慢靠近牙神经，有的会引起疼痛或牙龈鼓包；过早坏掉或缺失，还可能影响下面恒牙的位置。早一点查清楚，选择通常更多。",
            "nextStep": "建议到院查清范围和深浅。常见做法有补牙、戴预成冠；离牙神经近的，要评估能否保留牙神经，或做乳牙根管治疗。治疗安排要结合孩子的年龄和配合情况。"
          }
        },
        {
          "id": "e5129f27-65db-5f01-95cb-16f9861a537e",
          "toothCode": "",
          "toothLabel": "区域",
          "region": "area",
          "issueTag": "periodontal.calculus_suspected",
          "issueLabel": "牙结石、软垢",
          "scope": "area",
          "toothKind": "",
          "toothClass": "area",
          "photoId": "problem-photo",
          "photoIds": [
            "problem-photo"
          ],
          "photoUrls": [
            "https://example.test/problem.jpg"
          ],
          "segments": {
            "observed": "照片上牙齿表面、靠近牙龈的地方有黄白色或深色的沉积，看起来是软垢或牙结石。下门牙内侧、上排后牙靠脸颊的一侧最常见。",
            "meaning": "软垢是没刷干净留下的细菌和食物残渣，时间长了可能变硬成牙结石。牙结石表面粗糙，更容易粘细菌，靠刷牙刷不掉；它会刺激牙龈，通常不疼，所以容易被忽略。",
            "ifUntreated": "牙结石一般不会自己消失，积得越多，牙龈越容易发炎出血；有的人会慢慢往牙龈下面发展，影响到牙周。早一点清理，处理通常更简单。",
            "nextStep": "建议到院看清牙结石的范围，并检查牙龈出血和牙周的情况。常见做法是洗牙，同时指导刷牙和用牙线的方法。之后多久复查、多久洗一次，请医生根据检查结果建议。"
          }
        }
      ],
      "toothChart": {
        "stage": "mixed",
        "marked": [
          {
            "code": "75",
            "tags": [
              "tooth.caries_suspected"
            ]
          }
        ]
      },
      "beforeVisit": [
        "家长早晚帮孩子刷牙，乳磨牙的沟里和靠牙龈处多刷几下。",
        "刷牙时把牙刷斜对着牙龈边缘，小幅度来回刷。",
        "帮孩子用牙线清理乳磨牙之间的牙缝。",
        "每天用牙线，把牙缝里的软垢带出来。",
        "少给孩子吃黏牙的糖和零食。"
      ],
      "homeCare": [
        {
          "title": "蛀牙 · 75",
          "body": "家长早晚帮孩子刷牙，乳磨牙的沟里和靠牙龈处多刷几下。",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          },
          "sources": [
            {
              "issueTag": "tooth.caries_suspected",
              "toothClass": "primary_molar"
            }
          ],
          "urgent": false
        },
        {
          "title": "牙结石、软垢 · 区域",
          "body": "刷牙时把牙刷斜对着牙龈边缘，小幅度来回刷。",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          },
          "sources": [
            {
              "issueTag": "periodontal.calculus_suspected",
              "toothClass": "area"
            }
          ],
          "urgent": false
        },
        {
          "title": "蛀牙 · 75",
          "body": "帮孩子用牙线清理乳磨牙之间的牙缝。",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          },
          "sources": [
            {
              "issueTag": "tooth.caries_suspected",
              "toothClass": "primary_molar"
            }
          ],
          "urgent": false
        },
        {
          "title": "牙结石、软垢 · 区域",
          "body": "每天用牙线，把牙缝里的软垢带出来。",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          },
          "sources": [
            {
              "issueTag": "periodontal.calculus_suspected",
              "toothClass": "area"
            }
          ],
          "urgent": false
        },
        {
          "title": "蛀牙 · 75",
          "body": "少给孩子吃黏牙的糖和零食。",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          },
          "sources": [
            {
              "issueTag": "tooth.caries_suspected",
              "toothClass": "primary_molar"
            }
          ],
          "urgent": false
        }
      ],
      "askDoctor": [
        "补牙还是戴预成冠，各自怎么考虑？",
        "我的牙结石只在表面，还是长到了牙龈下面？",
        "如果离牙神经近，能不能保留牙神经？",
        "我刷牙时哪些地方总是没刷到？",
        "其他乳牙有没有也开始蛀？"
      ],
      "askDoctorItems": [
        {
          "label": "蛀牙 · 75",
          "text": "补牙还是戴预成冠，各自怎么考虑？",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          }
        },
        {
          "label": "牙结石、软垢 · 区域",
          "text": "我的牙结石只在表面，还是长到了牙龈下面？",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          }
        },
        {
          "label": "蛀牙 · 75",
          "text": "如果离牙神经近，能不能保留牙神经？",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          }
        },
        {
          "label": "牙结石、软垢 · 区域",
          "text": "我刷牙时哪些地方总是没刷到？",
          "source": {
            "issueTag": "periodontal.calculus_suspected",
            "toothClass": "area"
          }
        },
        {
          "label": "蛀牙 · 75",
          "text": "其他乳牙有没有也开始蛀？",
          "source": {
            "issueTag": "tooth.caries_suspected",
            "toothClass": "primary_molar"
          }
        }
      ],
      "noIssueConfirmed": false,
      "summary": "本次现场共记录 2 个问题，涉及 1 颗牙。",
      "recordNote": "本报告基于现场工作人员对口内照片的观察记录，非诊疗意见。",
      "disclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。",
      "nonDiagnosticDisclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。"
    },
    "summary": "本次现场共记录 2 个问题，涉及 1 颗牙。",
    "reportSummary": "本次现场共记录 2 个问题，涉及 1 颗牙。",
    "overallScore": 0,
    "pdfUrl": "",
    "pdfStatus": "",
    "advisorQrUrl": "",
    "advisorQrStatus": "",
    "advisorQrError": "",
    "welcomeMessage": "您的口腔健康评估报告已生成，医生会结合面诊为您解读。",
    "wechatPdfStatus": "",
    "wechatPdfSentAt": "",
    "createdAt": "2026-10-06 10:00:00",
    "updatedAt": "2026-10-06 10:00:00",
    "schemaVersion": 2,
    "findingCount": 2,
    "toothCount": 1,
    "progress": "unarchived",
    "capture": {
      "dentitionStage": "mixed",
      "noIssueConfirmed": false,
      "photos": [
        {
          "id": "problem-photo",
          "angle": "问题牙照片",
          "url": "https://example.test/problem.jpg",
          "findings": [
            {
              "toothCode": "75",
              "region": "",
              "issueTag": "tooth.caries_suspected"
            },
            {
              "toothCode": "",
              "region": "area",
              "issueTag": "periodontal.calculus_suspected"
            }
          ]
        }
      ]
    },
    "clinicName": "测试口腔",
    "reportNumber": "PG-TESTASSESSMENT-20261006-ESSMENTCHILD",
    "assessmentDate": "2026-10-06"
  },
  "zero": {
    "id": "assessment-zero",
    "publicToken": "test-token-zero",
    "customerAuthPath": "/spot-assessment/test-token-zero",
    "siteId": "test-site",
    "siteName": "测试社区点位",
    "siteType": "长期驻点",
    "patientId": null,
    "operatorId": "",
    "operatorName": "测试销售",
    "customerName": "零问题孩子",
    "rawCustomerName": "零问题孩子",
    "gender": "女",
    "age": "5",
    "phone": "",
    "phoneAuthorized": false,
    "phoneRelation": "self",
    "wechatAdded": false,
    "status": "已评估完成",
    "source": "长期驻点",
    "photos": [],
    "manualAnnotations": [],
    "report": {
      "schemaVersion": 2,
      "mode": "manual",
      "dentitionStage": "primary",
      "copyVersion": "2026-09-12",
      "numbers": {
        "problemTotal": 0,
        "toothCount": 0,
        "regionCount": 0
      },
      "findings": [],
      "toothChart": {
        "stage": "primary",
        "marked": []
      },
      "beforeVisit": [],
      "homeCare": [],
      "askDoctor": [],
      "askDoctorItems": [],
      "noIssueConfirmed": true,
      "summary": "本次现场未记录需要关注的问题，建议定期口腔检查。",
      "recordNote": "本报告基于现场工作人员对口内照片的观察记录，非诊疗意见。",
      "disclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。",
      "nonDiagnosticDisclaimer": "本报告基于现场工作人员对口内照片的观察记录，用于口腔健康沟通，不构成医学诊断、处方或治疗方案；最终诊断与处理方案以医生面诊和必要检查为准。"
    },
    "summary": "本次现场未记录需要关注的问题，建议定期口腔检查。",
    "reportSummary": "本次现场未记录需要关注的问题，建议定期口腔检查。",
    "overallScore": 0,
    "pdfUrl": "",
    "pdfStatus": "",
    "advisorQrUrl": "",
    "advisorQrStatus": "",
    "advisorQrError": "",
    "welcomeMessage": "您的口腔健康评估报告已生成，医生会结合面诊为您解读。",
    "wechatPdfStatus": "",
    "wechatPdfSentAt": "",
    "createdAt": "2026-10-06 10:00:00",
    "updatedAt": "2026-10-06 10:00:00",
    "schemaVersion": 2,
    "findingCount": 0,
    "toothCount": 0,
    "progress": "unarchived",
    "capture": {
      "dentitionStage": "primary",
      "noIssueConfirmed": true,
      "photos": []
    },
    "clinicName": "测试口腔",
    "reportNumber": "PG-TESTASSESSMENT-20261006-SESSMENTZERO",
    "assessmentDate": "2026-10-06"
  }
}
""".trimIndent()).jsonObject
  /**
   * Re-keys the seeds by their own "id" field, so the starting ids are "assessment-child" and
   * "assessment-zero", not the template keys. associate builds a LinkedHashMap and toMutableMap
   * keeps that order. records.values therefore iterates in insertion order: an id that is replaced
   * keeps its place, and a new id goes to the end.
   */
  private val records = templates.values.associate {
    val item = it.jsonObject
    item.getValue("id").jsonPrimitive.content to item
  }.toMutableMap()
  /**
   * Counts delivery calls for each id. authorize resets the count to 0, and delivery compares it
   * against callbackAfter to decide when wechatAdded flips to true.
   */
  private val polls = mutableMapOf<String, Int>()
  /**
   * Holds the ids for which refresh was called. delivery reports qrStatus "generated", an
   * advisorQrUrl and no error only for these ids.
   */
  private val ready = mutableSetOf<String>()
  /**
   * Holds the ids for which send was called. While an id is in this set, delivery never reports a
   * welcome as sent. write removes the id again.
   */
  private val queued = mutableSetOf<String>()
  /**
   * Holds the ids changed by write, authorize or a delivery that flipped wechatAdded. page adds
   * these records to a fallback list that does not contain them, so new or updated records still
   * appear in list results.
   */
  private val modified = mutableSetOf<String>()
  /**
   * Holds the ids passed to delete. page drops them even when the fallback list still contains
   * them, and write removes an id from this set when it rewrites that id.
   */
  private val deleted = mutableSetOf<String>()

  /**
   * Serializes the JsonObject to a string and decodes that string into the DTO. Every projection
   * and filter in this class runs on the typed view, while storage stays as raw JSON.
   */
  private fun decode(record: JsonObject): HopuOralAssessmentDTO =
    json.decodeFromString(record.toString())

  /**
   * Builds the outgoing shape of a record from two independent switches. ipadSafe masks the
   * customer, and summary strips the heavy parts for list rows. report uses summary = false, and
   * page decides both switches from query parameters.
   */
  private fun project(
    record: JsonObject,
    ipadSafe: Boolean,
    summary: Boolean,
  ): JsonObject {
    // Decoding and then re-encoding means the output contains only the fields the DTO declares.
    // Any other keys in the stored JsonObject are dropped here.
    val dto = decode(record)
    // With ipadSafe, a name such as "测试孩子" becomes "测**": the first character plus two asterisks,
    // and an empty name becomes "**". The phone is blanked and capture is removed. With summary,
    // capture, report and pdfUrl are removed, and photos are cut to the first three. capture is
    // null when either switch is on.
    val projected = dto.copy(
      customerName = if (ipadSafe) dto.customerName.take(1) + "**" else dto.customerName,
      phone = if (ipadSafe) "" else dto.phone,
      capture = if (summary || ipadSafe) null else dto.capture,
      photos = if (summary) dto.photos.take(3) else dto.photos,
      report = if (summary) null else dto.report,
      pdfUrl = if (summary) "" else dto.pdfUrl,
    )
    // encodeToJsonElement returns the element for a DTO object, and jsonObject views it as a
    // JsonObject so that page can put the results into a JsonArray.
    return json.encodeToJsonElement(projected).jsonObject
  }

  /**
   * Returns the full record, or null for an id that never existed or was deleted. This is the full
   * form, not the list form: report, capture and pdfUrl are kept unless ipadSafe removes capture.
   */
  @Synchronized
  fun report(id: String, ipadSafe: Boolean = false): String? =
    records[id]?.let { project(it, ipadSafe, summary = false).toString() }

  /**
   * Must update both collections. Removing the record alone would not hide an entry that a
   * fallback list passed to page still contains, and the deleted set is what filters such entries
   * out.
   */
  @Synchronized
  fun delete(id: String) {
    deleted += id
    records.remove(id)
  }

  @Synchronized
  fun page(query: HttpUrl, fallback: String? = null): String {
    // Calendar day in Asia/Shanghai; unparsable values fall back to their first ten characters.
    fun date(value: String?): String =
      try {
        // An ISO instant such as 18:00 UTC becomes the following calendar day in Shanghai, which
        // is UTC+8. A stored value in "yyyy-MM-dd HH:mm:ss" form has no offset and no "T", so it
        // fails to parse. A null value also throws, so both take the catch branch.
        OffsetDateTime.parse(value)
          .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
          .toLocalDate()
          .toString()
      } catch (e: Exception) {
        // For the seed format, the first ten characters are exactly the "yyyy-MM-dd" part. A null
        // createdAt gives "", which fails any date_from check because "" sorts before every date,
        // and passes every date_to check.
        value.orEmpty().take(10)
      }

    // The fallback must be a page-shaped JSON object with an "items" array of objects. If it is
    // not, getValue or the jsonObject casts throw. Without a fallback, the base list is every
    // stored record in map order.
    val base = fallback?.let {
      json.parseToJsonElement(it).jsonObject.getValue("items").jsonArray.map(JsonElement::jsonObject)
    } ?: records.values.toList()
    // Decodes every base item just to collect its ids. A base item that cannot be decoded into the
    // DTO makes page throw here.
    val existingIds = base.map(::decode).map { it.id }.toSet()
    // Records in modified that the base list lacks come first, in the order they were modified.
    // These are skipped if they were deleted or are no longer in records. Then come the base items
    // that were not deleted, each replaced by the stored copy when one exists. Without a fallback,
    // every modified id is already in the base list, so the first part is empty.
    val merged = modified
      .filterNot { it in existingIds || it in deleted }
      .mapNotNull { records[it] } +
      base.filterNot { decode(it).id in deleted }.map { records[decode(it).id] ?: it }
    // The filter keeps a record unless some supplied query parameter contradicts it.
    val filtered = merged.filter { item ->
      val dto = decode(item)
      // A stored progress value wins. Without one, progress is derived from the flags. For
      // example, phoneAuthorized true and wechatAdded false gives "archived", and phoneAuthorized
      // false gives "unarchived" whatever wechatAdded holds.
      val progress = dto.progress ?: when {
        dto.phoneAuthorized != true -> "unarchived"
        dto.wechatAdded == true -> "wecom_added"
        else -> "archived"
      }
      // Read once outside the list so the "all" shortcut below can check it.
      val dentitionFilter = query.queryParameter("dentition_stage")
      // Each entry is null when its parameter is absent, and a Boolean when it is present. keyword
      // is a case-insensitive substring match on customerName. For phone_authorized and
      // wechat_added, only the literal "true" selects true records, and any other value selects
      // false ones. The date bounds compare "yyyy-MM-dd" strings, which order the same way as the
      // dates, and both bounds are inclusive.
      val checks = listOf(
        query.queryParameter("keyword")?.let { dto.customerName.contains(it, true) },
        query.queryParameter("site_id")?.let { dto.siteId == it },
        query.queryParameter("gender")?.let { dto.gender == it },
        query.queryParameter("phone_authorized")?.let { dto.phoneAuthorized == (it == "true") },
        query.queryParameter("wechat_added")?.let { dto.wechatAdded == (it == "true") },
        query.queryParameter("progress")?.let { it == "all" || progress == it },
        dentitionFilter?.let {
          // "all" matches every record. Any other value is compared with the report's
          // dentitionStage, falling back to the capture's. A record that has neither never matches
          // a specific stage.
          if (it == "all") true else (dto.report?.dentitionStage ?: dto.capture?.dentitionStage) == it
        },
        query.queryParameter("date_from")?.let { date(dto.createdAt) >= it },
        query.queryParameter("date_to")?.let { date(dto.createdAt) <= it },
      )
      // none { it == false } ignores the nulls, so absent parameters place no constraint. With no
      // filter parameters at all, every merged record is kept.
      checks.none { it == false }
    }
    // A missing or non-numeric limit becomes 10, and values below 1 are raised to 1, so limit=0
    // returns one item. A negative or non-numeric offset becomes 0.
    val limit = (query.queryParameter("limit")?.toIntOrNull() ?: 10).coerceAtLeast(1)
    val offset = (query.queryParameter("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
    // Paging runs after filtering. Rows are in list form unless summary is exactly "false", and
    // are masked only when ipad_safe is exactly "true".
    val page = filtered.drop(offset).take(limit).map {
      project(
        it,
        ipadSafe = query.queryParameter("ipad_safe") == "true",
        summary = query.queryParameter("summary") != "false",
      )
    }
    // The projected rows are wrapped once, so the same array can be returned bare or inside the
    // envelope.
    val array = JsonArray(page)
    // Only page=true adds the envelope. Otherwise callers get a bare array with no total.
    return if (query.queryParameter("page") == "true") {
      buildJsonObject {
        put("items", array)
        // total counts every filtered match before paging. For example, 12 matches with offset 10
        // and limit 10 return 2 items with total 12.
        put("total", filtered.size)
        put("limit", limit)
        put("offset", offset)
      }.toString()
    } else {
      array.toString()
    }
  }

  /**
   * Creates or updates a record from a capture and rebuilds its report from scratch. It returns
   * the stored record unprojected, or the fallback string untouched when the request carries no
   * capture.
   */
  @Synchronized
  fun write(id: String?, body: String, fallback: String): String {
    // A body that does not decode into HopuOralAssessmentWriteDTO throws, and no state changes.
    val request = json.decodeFromString<HopuOralAssessmentWriteDTO>(body)
    // Returning before any state changes means a capture-less write never creates an id or touches
    // any of the sets.
    val capture = request.capture ?: return fallback
    // A null id creates a new record with a random id, so repeated creates produce different ids.
    val effectiveId = id ?: "oa-${UUID.randomUUID()}"
    // Starts from the stored record when there is one. Otherwise it starts from the caller's
    // fallback, which must then be a JSON object.
    val base = records[effectiveId] ?: json.parseToJsonElement(fallback).jsonObject
    // The template only provides the report fields this method does not overwrite, such as mode,
    // copyVersion, toothChart, beforeVisit, homeCare, askDoctor, askDoctorItems and the
    // disclaimers. noIssueConfirmed picks the empty "zero" report, and otherwise the "child"
    // report is used.
    val template = templates.getValue(if (capture.noIssueConfirmed) "zero" else "child")
      .jsonObject.getValue("report").jsonObject
    // Catalog of issue tags, regions and permanent and deciduous tooth options, decoded again on
    // every write. The trailing brace of the literal is removed and ",\"maxPhotos\":12}" is
    // appended, so the decoded options carry maxPhotos 12. Only toothOptions,
    // deciduousToothOptions and issueTagOptions are read below.
    val options = json.decodeFromString<HopuAssessmentCaptureOptionsDTO>(
      """
      {
        "issueTagOptions": [
          {
            "code": "tooth.caries_suspected",
            "clinicianLabel": "蛀牙（龋齿）",
            "patientLabel": "蛀牙（龋齿）",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "wisdom",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "蛀牙和缺损",
            "treatment": "补牙；蛀深了先评估保留牙神经或根管，再选修复",
            "treatmentDeciduous": "补牙；蛀深了评估保留牙神经、乳牙根管或预成冠"
          },
          {
            "code": "tooth.demineralization_suspected",
            "clinicianLabel": "牙面白色斑块",
            "patientLabel": "牙面白色斑块",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "蛀牙和缺损",
            "treatment": "先判断性质；早期蛀牙涂氟、再矿化",
            "treatmentDeciduous": "先判断性质；早期蛀牙涂氟"
          },
          {
            "code": "tooth.sealant_needed",
            "clinicianLabel": "窝沟需要封闭",
            "patientLabel": "窝沟需要封闭",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "premolar",
              "molar",
              "primary_molar"
            ],
            "group": "蛀牙和缺损",
            "treatment": "窝沟封闭",
            "treatmentDeciduous": "窝沟封闭"
          },
          {
            "code": "tooth.large_defect",
            "clinicianLabel": "牙齿缺损（缺了一大块）",
            "patientLabel": "牙齿缺损（缺了一大块）",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "wisdom",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "蛀牙和缺损",
            "treatment": "嵌体、牙冠",
            "treatmentDeciduous": "补牙或预成冠"
          },
          {
            "code": "tooth.cervical_defect",
            "clinicianLabel": "牙颈部缺损（楔状缺损）",
            "patientLabel": "牙颈部缺损（楔状缺损）",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar"
            ],
            "group": "蛀牙和缺损",
            "treatment": "调整刷牙方式；需要时补牙",
            "treatmentDeciduous": ""
          },
          {
            "code": "tooth.crack",
            "clinicianLabel": "牙面裂纹",
            "patientLabel": "牙面裂纹",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "premolar",
              "molar",
              "wisdom"
            ],
            "group": "蛀牙和缺损",
            "treatment": "先区分表层细纹和裂牙；裂牙做牙冠保护，伤到牙神经再评估",
            "treatmentDeciduous": ""
          },
          {
            "code": "tooth.fracture",
            "clinicianLabel": "牙齿折断（外伤）",
            "patientLabel": "牙齿折断（外伤）",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "primary_anterior"
            ],
            "group": "蛀牙和缺损",
            "treatment": "先评估保留牙神经或根管治疗，再选择修复方式",
            "treatmentDeciduous": "先评估保留牙神经或乳牙根管，再补回外形；伤重的可能拔除"
          },
          {
            "code": "tooth.severe_wear",
            "clinicianLabel": "牙齿磨损严重",
            "patientLabel": "牙齿磨损严重",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar"
            ],
            "group": "蛀牙和缺损",
            "treatment": "先查原因；观察、磨牙垫，需要时补牙、牙冠或咬合重建",
            "treatmentDeciduous": ""
          },
          {
            "code": "tooth.food_impaction",
            "clinicianLabel": "塞牙（食物嵌塞）",
            "patientLabel": "塞牙（食物嵌塞）",
            "category": "tooth_structure",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "premolar",
              "molar",
              "wisdom",
              "primary_molar"
            ],
            "group": "蛀牙和缺损",
            "treatment": "补牙或牙冠恢复牙缝接触、调咬合",
            "treatmentDeciduous": "补牙，恢复牙缝接触"
          },
          {
            "code": "endodontic.pulpitis",
            "clinicianLabel": "牙神经发炎（牙髓炎）",
            "patientLabel": "牙神经发炎（牙髓炎）",
            "category": "endodontic",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "wisdom",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "牙神经",
            "treatment": "评估保留牙神经或根管治疗，按情况修复",
            "treatmentDeciduous": "评估保留部分牙神经或乳牙根管，按情况修复或拔除"
          },
          {
            "code": "endodontic.periapical_abnormality_suspected",
            "clinicianLabel": "牙根发炎（根尖周炎）",
            "patientLabel": "牙根发炎（根尖周炎）",
            "category": "endodontic",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "wisdom",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "牙神经",
            "treatment": "先查明病因；感染的做根管治疗，已治疗在恢复的按安排复查",
            "treatmentDeciduous": "评估乳牙根管或拔除"
          },
          {
            "code": "endodontic.sinus_tract",
            "clinicianLabel": "牙龈长脓包（瘘管）",
            "patientLabel": "牙龈长脓包（瘘管）",
            "category": "endodontic",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "wisdom",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "牙神经",
            "treatment": "先查明来源，再做根管或牙周治疗",
            "treatmentDeciduous": "评估乳牙根管或拔除"
          },
          {
            "code": "tooth.discoloration",
            "clinicianLabel": "牙齿颜色变暗",
            "patientLabel": "牙齿颜色变暗",
            "category": "endodontic",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "primary_anterior"
            ],
            "group": "牙神经",
            "treatment": "先查牙神经；观察复查，或根管后漂白、贴面、牙冠",
            "treatmentDeciduous": "观察复查；发现感染再做乳牙根管或拔除"
          },
          {
            "code": "endodontic.no_crown_after_rct",
            "clinicianLabel": "做过根管、还没戴牙冠",
            "patientLabel": "做过根管、还没戴牙冠",
            "category": "endodontic",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "primary_molar"
            ],
            "group": "牙神经",
            "treatment": "评估后选嵌体或牙冠",
            "treatmentDeciduous": "评估预成冠或修补"
          },
          {
            "code": "tooth.missing",
            "clinicianLabel": "缺牙",
            "patientLabel": "缺牙",
            "category": "missing_extraction",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar"
            ],
            "group": "缺牙和拔牙",
            "treatment": "种植、牙桥、活动假牙",
            "treatmentDeciduous": ""
          },
          {
            "code": "tooth.residual_root_or_crown",
            "clinicianLabel": "残根、残冠",
            "patientLabel": "残根、残冠",
            "category": "missing_extraction",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "wisdom",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "缺牙和拔牙",
            "treatment": "评估能否保留：能保留的做桩核和牙冠，不能保留的拔除后再修复",
            "treatmentDeciduous": "评估拔除，必要时做间隙保持器"
          },
          {
            "code": "eruption.wisdom_tooth_problem",
            "clinicianLabel": "智齿长歪或发炎（阻生智齿）",
            "patientLabel": "智齿长歪或发炎（阻生智齿）",
            "category": "missing_extraction",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "wisdom"
            ],
            "group": "缺牙和拔牙",
            "treatment": "评估观察或拔除",
            "treatmentDeciduous": ""
          },
          {
            "code": "periodontal.tooth_mobility",
            "clinicianLabel": "牙齿松动",
            "patientLabel": "牙齿松动",
            "category": "missing_extraction",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar"
            ],
            "group": "缺牙和拔牙",
            "treatment": "先查原因；牙周治疗、调咬合或松牙固定",
            "treatmentDeciduous": ""
          },
          {
            "code": "eruption.impacted_or_supernumerary",
            "clinicianLabel": "埋伏牙、多生牙",
            "patientLabel": "埋伏牙、多生牙",
            "category": "missing_extraction",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar"
            ],
            "group": "缺牙和拔牙",
            "treatment": "评估观察、正畸牵引或拔除",
            "treatmentDeciduous": ""
          },
          {
            "code": "restoration.filling_failed",
            "clinicianLabel": "旧补牙脱落或破损",
            "patientLabel": "旧补牙脱落或破损",
            "category": "restoration",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar",
              "primary_anterior",
              "primary_molar"
            ],
            "group": "旧的补牙、牙冠、种植牙",
            "treatment": "检查后评估修整、修补、重新补牙或嵌体",
            "treatmentDeciduous": "检查后评估修补或重新补牙"
          },
          {
            "code": "restoration.crown_bridge_problem",
            "clinicianLabel": "旧牙冠、牙桥有问题（松动、崩瓷、边缘发黑）",
            "patientLabel": "旧牙冠、牙桥有问题（松动、崩瓷、边缘发黑）",
            "category": "restoration",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar"
            ],
            "group": "旧的补牙、牙冠、种植牙",
            "treatment": "检查后评估修整、修补、重新粘接或更换",
            "treatmentDeciduous": ""
          },
          {
            "code": "implant.peri_implant_problem",
            "clinicianLabel": "种植牙周围发炎或松动",
            "patientLabel": "种植牙周围发炎或松动",
            "category": "restoration",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "incisor",
              "canine",
              "premolar",
              "molar"
            ],
            "group": "旧的补牙、牙冠、种植牙",
            "treatment": "先查明是部件松动还是种植体本身的问题，再评估处理",
            "treatmentDeciduous": ""
          },
          {
            "code": "deciduous.retained",
            "clinicianLabel": "乳牙滞留（恒牙长出来了乳牙还没掉）",
            "patientLabel": "乳牙滞留（恒牙长出来了乳牙还没掉）",
            "category": "deciduous",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "primary_anterior",
              "primary_molar"
            ],
            "group": "乳牙专属",
            "treatment": "",
            "treatmentDeciduous": "评估观察或拔乳牙"
          },
          {
            "code": "deciduous.premature_loss",
            "clinicianLabel": "乳牙过早脱落",
            "patientLabel": "乳牙过早脱落",
            "category": "deciduous",
            "reportable": true,
            "pinned": false,
            "scope": "tooth",
            "toothClasses": [
              "primary_anterior",
              "primary_molar"
            ],
            "group": "乳牙专属",
            "treatment": "",
            "treatmentDeciduous": "评估是否需要间隙保持器"
          },
          {
            "code": "periodontal.calculus_suspected",
            "clinicianLabel": "牙结石、软垢",
            "patientLabel": "牙结石、软垢",
            "category": "gingiva_periodontal",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "牙龈和牙周",
            "treatment": "洗牙",
            "treatmentDeciduous": ""
          },
          {
            "code": "gingiva.redness_or_swelling",
            "clinicianLabel": "牙龈红肿出血（牙龈炎）",
            "patientLabel": "牙龈红肿出血（牙龈炎）",
            "category": "gingiva_periodontal",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "牙龈和牙周",
            "treatment": "先做牙周检查；洗牙，需要时牙周基础治疗",
            "treatmentDeciduous": ""
          },
          {
            "code": "periodontal.periodontitis",
            "clinicianLabel": "牙龈退缩、牙根露出",
            "patientLabel": "牙龈退缩、牙根露出",
            "category": "gingiva_periodontal",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "牙龈和牙周",
            "treatment": "先做牙周检查；是牙周炎的做牙周系统治疗",
            "treatmentDeciduous": ""
          },
          {
            "code": "tooth.surface_stain",
            "clinicianLabel": "烟渍茶渍（牙面色素）",
            "patientLabel": "烟渍茶渍（牙面色素）",
            "category": "gingiva_periodontal",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "牙龈和牙周",
            "treatment": "洗牙＋喷砂抛光",
            "treatmentDeciduous": ""
          },
          {
            "code": "alignment.crowding",
            "clinicianLabel": "牙齿不齐（拥挤）",
            "patientLabel": "牙齿不齐（拥挤）",
            "category": "alignment_occlusion",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "排列和咬合",
            "treatment": "评估后决定是否正畸；儿童评估早期矫治时机",
            "treatmentDeciduous": ""
          },
          {
            "code": "alignment.spacing",
            "clinicianLabel": "牙缝大（牙齿间隙）",
            "patientLabel": "牙缝大（牙齿间隙）",
            "category": "alignment_occlusion",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "排列和咬合",
            "treatment": "先查原因；正畸、贴面或修复",
            "treatmentDeciduous": ""
          },
          {
            "code": "occlusion.anterior_crossbite",
            "clinicianLabel": "地包天（反颌）",
            "patientLabel": "地包天（反颌）",
            "category": "alignment_occlusion",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "排列和咬合",
            "treatment": "评估后决定是否正畸；儿童评估早期矫治时机",
            "treatmentDeciduous": ""
          },
          {
            "code": "occlusion.protrusion",
            "clinicianLabel": "龅牙（上前牙前突）",
            "patientLabel": "龅牙（上前牙前突）",
            "category": "alignment_occlusion",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "排列和咬合",
            "treatment": "评估后决定是否正畸；儿童评估早期矫治时机",
            "treatmentDeciduous": ""
          },
          {
            "code": "occlusion.deep_bite",
            "clinicianLabel": "深咬（深覆合）",
            "patientLabel": "深咬（深覆合）",
            "category": "alignment_occlusion",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "排列和咬合",
            "treatment": "评估后决定是否正畸；儿童评估早期矫治时机",
            "treatmentDeciduous": ""
          },
          {
            "code": "occlusion.open_bite",
            "clinicianLabel": "开咬（前牙咬不上）",
            "patientLabel": "开咬（前牙咬不上）",
            "category": "alignment_occlusion",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "排列和咬合",
            "treatment": "先查原因；纠正习惯，需要时正畸",
            "treatmentDeciduous": ""
          },
          {
            "code": "prosthetic.extensive_missing",
            "clinicianLabel": "多颗牙缺失（半口、全口缺牙）",
            "patientLabel": "多颗牙缺失（半口、全口缺牙）",
            "category": "prosthetic",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "缺牙修复",
            "treatment": "全口修复或全口种植、活动假牙",
            "treatmentDeciduous": ""
          },
          {
            "code": "prosthetic.denture_problem",
            "clinicianLabel": "活动假牙不合适或损坏",
            "patientLabel": "活动假牙不合适或损坏",
            "category": "prosthetic",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "缺牙修复",
            "treatment": "评估调整、修补、重衬或重做",
            "treatmentDeciduous": ""
          },
          {
            "code": "occlusion.bruxism",
            "clinicianLabel": "多颗牙磨损",
            "patientLabel": "多颗牙磨损",
            "category": "other",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "其他",
            "treatment": "先查原因；磨牙垫，必要时修复",
            "treatmentDeciduous": ""
          },
          {
            "code": "mucosa.abnormality_suspected",
            "clinicianLabel": "口腔黏膜异常（白斑、红斑、久不愈的溃疡）",
            "patientLabel": "口腔黏膜异常（白斑、红斑、久不愈的溃疡）",
            "category": "mucosa",
            "reportable": true,
            "pinned": false,
            "scope": "area",
            "toothClasses": [],
            "group": "其他",
            "treatment": "复查或转诊活检",
            "treatmentDeciduous": ""
          }
        ],
        "regionOptions": [
          {
            "code": "area",
            "label": "区域"
          }
        ],
        "areaLabel": "区域",
        "toothOptions": [
          {
            "code": "18",
            "label": "右上智齿",
            "toothClass": "wisdom"
          },
          {
            "code": "17",
            "label": "右上第二颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "16",
            "label": "右上第一颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "15",
            "label": "右上第二颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "14",
            "label": "右上第一颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "13",
            "label": "右上虎牙",
            "toothClass": "canine"
          },
          {
            "code": "12",
            "label": "右上门牙旁边的牙",
            "toothClass": "incisor"
          },
          {
            "code": "11",
            "label": "右上门牙",
            "toothClass": "incisor"
          },
          {
            "code": "21",
            "label": "左上门牙",
            "toothClass": "incisor"
          },
          {
            "code": "22",
            "label": "左上门牙旁边的牙",
            "toothClass": "incisor"
          },
          {
            "code": "23",
            "label": "左上虎牙",
            "toothClass": "canine"
          },
          {
            "code": "24",
            "label": "左上第一颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "25",
            "label": "左上第二颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "26",
            "label": "左上第一颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "27",
            "label": "左上第二颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "28",
            "label": "左上智齿",
            "toothClass": "wisdom"
          },
          {
            "code": "48",
            "label": "右下智齿",
            "toothClass": "wisdom"
          },
          {
            "code": "47",
            "label": "右下第二颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "46",
            "label": "右下第一颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "45",
            "label": "右下第二颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "44",
            "label": "右下第一颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "43",
            "label": "右下虎牙",
            "toothClass": "canine"
          },
          {
            "code": "42",
            "label": "右下门牙旁边的牙",
            "toothClass": "incisor"
          },
          {
            "code": "41",
            "label": "右下门牙",
            "toothClass": "incisor"
          },
          {
            "code": "31",
            "label": "左下门牙",
            "toothClass": "incisor"
          },
          {
            "code": "32",
            "label": "左下门牙旁边的牙",
            "toothClass": "incisor"
          },
          {
            "code": "33",
            "label": "左下虎牙",
            "toothClass": "canine"
          },
          {
            "code": "34",
            "label": "左下第一颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "35",
            "label": "左下第二颗小磨牙",
            "toothClass": "premolar"
          },
          {
            "code": "36",
            "label": "左下第一颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "37",
            "label": "左下第二颗大牙",
            "toothClass": "molar"
          },
          {
            "code": "38",
            "label": "左下智齿",
            "toothClass": "wisdom"
          }
        ],
        "deciduousToothOptions": [
          {
            "code": "55",
            "label": "右上第二颗乳磨牙",
            "toothClass": "primary_molar"
          },
          {
            "code": "54",
            "label": "右上第一颗乳磨牙",
            "toothClass": "primary_molar"
          },
          {
            "code": "53",
            "label": "右上乳虎牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "52",
            "label": "右上乳门牙旁边的牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "51",
            "label": "右上乳门牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "61",
            "label": "左上乳门牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "62",
            "label": "左上乳门牙旁边的牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "63",
            "label": "左上乳虎牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "64",
            "label": "左上第一颗乳磨牙",
            "toothClass": "primary_molar"
          },
          {
            "code": "65",
            "label": "左上第二颗乳磨牙",
            "toothClass": "primary_molar"
          },
          {
            "code": "85",
            "label": "右下第二颗乳磨牙",
            "toothClass": "primary_molar"
          },
          {
            "code": "84",
            "label": "右下第一颗乳磨牙",
            "toothClass": "primary_molar"
          },
          {
            "code": "83",
            "label": "右下乳虎牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "82",
            "label": "右下乳门牙旁边的牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "81",
            "label": "右下乳门牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "71",
            "label": "左下乳门牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "72",
            "label": "左下乳门牙旁边的牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "73",
            "label": "左下乳虎牙",
            "toothClass": "primary_anterior"
          },
          {
            "code": "74",
            "label": "左下第一颗乳磨牙",
            "toothClass": "primary_molar"
          },
          {
            "code": "75",
            "label": "左下第二颗乳磨牙",
            "toothClass": "primary_molar"
          }
        ]
      }
      """.trimIndent().trim().removeSuffix("}") + ",\"maxPhotos\":12}",
    )
    // Collects findings keyed by tooth code and issue tag, so the same problem seen in several
    // photos merges into one finding. The linked map keeps first-seen order until the sort below.
    val capturedFindings = linkedMapOf<String, MutableMap<String, JsonElement>>()
    // Walks photos in capture order and each photo's findings in order. This order decides which
    // photo URL is listed first on a merged finding.
    capture.photos.forEach { photo ->
      photo.findings.forEach { finding ->
        val code = finding.toothCode.orEmpty()
        // For example, caries on tooth 75 gives "75|tooth.caries_suspected". An area finding with
        // a null or empty tooth code gives "|periodontal.calculus_suspected".
        val key = "$code|${finding.issueTag}"
        // Searches permanent and deciduous teeth together. No option has an empty code, so area
        // findings always miss here, and so do unknown codes. In both cases the label falls back
        // to the same text the options use as areaLabel, and toothClass becomes "".
        val tooth = (options.toothOptions + options.deciduousToothOptions)
          .firstOrNull { it.code == code }
        // An unknown issue tag is kept as a finding, but it gets the literal placeholder label
        // instead of a catalog label.
        val issue = options.issueTagOptions.firstOrNull { it.code == finding.issueTag }
        // Reuses the template's wording when the template has a finding with the same tooth code
        // and tag. Only the "child" template has findings, namely 75 with caries and the area
        // calculus finding. Every other pair, and every finding written with noIssueConfirmed
        // true, gets the placeholder segments.
        val templateFinding = template.getValue("findings").jsonArray
          .firstOrNull { item ->
            val itemJson = item.jsonObject
            // The template stores area findings with toothCode "", which is why the code was
            // normalized with orEmpty above. A null code would otherwise never match.
            itemJson["toothCode"]?.jsonPrimitive?.content == code &&
              itemJson["issueTag"]?.jsonPrimitive?.content == finding.issueTag
          }?.jsonObject
        // The first occurrence of a key builds the finding, and later occurrences only add photo
        // URLs. The finding's id is the key string itself, so rewriting the same capture yields
        // the same ids.
        val seed = capturedFindings.getOrPut(key) {
          mutableMapOf(
            "id" to JsonPrimitive(key),
            "toothCode" to JsonPrimitive(code),
            "toothLabel" to JsonPrimitive(tooth?.label ?: "区域"),
            "issueTag" to JsonPrimitive(finding.issueTag),
            "issueLabel" to JsonPrimitive(issue?.clinicianLabel ?: "测试问题"),
            "scope" to JsonPrimitive(if (code.isEmpty()) "area" else "tooth"),
            "toothKind" to JsonPrimitive(
              when {
                // An empty code marks an area finding, so it has no tooth kind, matching the
                // "area" scope set above.
                code.isEmpty() -> ""
                // In FDI numbering, quadrants 5 to 8 are primary teeth. So "75" is deciduous, "36"
                // is permanent, and an unknown "99" is also treated as permanent.
                code.firstOrNull() in listOf('5', '6', '7', '8') -> "deciduous"
                else -> "permanent"
              },
            ),
            "toothClass" to JsonPrimitive(tooth?.toothClass.orEmpty()),
            "photoUrls" to JsonArray(emptyList()),
            "segments" to (templateFinding?.get("segments") ?: buildJsonObject {
              // Fills all four segment keys, so every finding has the same segment shape whether
              // or not the template matched.
              listOf("observed", "meaning", "ifUntreated", "nextStep").forEach { name ->
                put(name, "测试预制说明")
              }
            }),
          )
        }
        // Rebuilds the array each time, because JsonArray is read-only. distinct keeps one entry
        // when the same URL appears on several photos or findings.
        seed["photoUrls"] = JsonArray((seed.getValue("photoUrls").jsonArray + JsonPrimitive(photo.url)).distinct())
      }
    }
    // Sorting by key orders findings by tooth code as a string, with digits before "|". So "18|…"
    // comes before "75|…", and all area findings come after the tooth findings. Capture order is
    // not kept.
    val findings = capturedFindings.toSortedMap().values.map { JsonObject(it) }
    // Uses the raw findings, with duplicates, only to gather tooth codes, which the set below
    // deduplicates anyway.
    val actualFindings = capture.photos.flatMap { it.findings }
    // Counts distinct non-blank codes, including codes missing from the catalog. For example,
    // caries on 75 in two photos plus an area finding gives one tooth.
    val teeth = actualFindings.mapNotNull { it.toothCode?.takeIf(String::isNotBlank) }.toSet()
    // Counts merged area findings, not distinct regions, so two different area tags give 2.
    val regions = findings.count { it["scope"]?.jsonPrimitive?.content == "area" }
    // Both counts come from the deduplicated data. Continuing the example, two merged findings on
    // one tooth produce "共记录 2 个问题，涉及 1 颗牙", the same text as the child seed.
    val summaryText = if (findings.isEmpty()) {
      "本次现场未记录需要关注的问题，建议定期口腔检查。"
    } else {
      "本次现场共记录 ${findings.size} 个问题，涉及 ${teeth.size} 颗牙。"
    }
    // These overrides replace what the template said about findings, counts and stage. Every other
    // report key keeps the template's value, even where it describes different findings.
    val report = template.toMutableMap().apply {
      put("schemaVersion", JsonPrimitive(2))
      put("dentitionStage", JsonPrimitive(capture.dentitionStage))
      put("noIssueConfirmed", JsonPrimitive(capture.noIssueConfirmed))
      put("summary", JsonPrimitive(summaryText))
      put("findings", JsonArray(findings))
      put("numbers", buildJsonObject {
        put("problemTotal", findings.size)
        put("toothCount", teeth.size)
        put("regionCount", regions)
      })
    }
    // Builds a photo list with one entry per capture photo, in capture order. These entries use
    // snake_case keys for thumbnails and object keys, while the seeds' photos do not.
    val photos = capture.photos.map { photo ->
      buildJsonObject {
        put("id", photo.id)
        put("angle", "问题牙照片")
        put("url", photo.url)
        // A photo without its own thumbnail reuses the full image URL, so thumbnail_url is always
        // present.
        put("thumbnail_url", photo.thumbnailUrl ?: photo.url)
        // The object keys are added only when the capture supplies them. An absent key is left
        // out, not written as null.
        photo.objectKey?.let { put("object_key", it) }
        photo.thumbnailObjectKey?.let { put("thumbnail_object_key", it) }
        val firstFinding = photo.findings.firstOrNull()
        // Only the photo's first finding labels it, as the tooth code (or the area label) followed
        // by the clinician label. For example, tooth 75 with caries gives "75 蛀牙（龋齿）", matching
        // the seed photo. A photo with no findings gets "", and an unknown tag leaves only the
        // code and a trailing space.
        val label = if (firstFinding == null) "" else {
          "${firstFinding.toothCode?.takeIf(String::isNotBlank) ?: "区域"} ${options.issueTagOptions.firstOrNull { it.code == firstFinding.issueTag }?.clinicianLabel.orEmpty()}"
        }
        put("findingLabel", label)
      }
    }
    // Starts from the base record, so fields not set here survive the write: phone,
    // phoneAuthorized, wechatAdded, patientId, publicToken and createdAt keep their earlier
    // values.
    val next = base.toMutableMap().apply {
      put("id", JsonPrimitive(effectiveId))
      put("customerName", JsonPrimitive(request.customerName))
      put("gender", JsonPrimitive(request.gender))
      put("age", JsonPrimitive(request.age))
      // A request without siteId falls back to a fixed site id instead of keeping the base
      // record's site.
      put("siteId", JsonPrimitive(request.siteId ?: "site-mall"))
      put("schemaVersion", JsonPrimitive(2))
      put("capture", json.encodeToJsonElement(capture))
      put("report", JsonObject(report))
      put("photos", JsonArray(photos))
      put("findingCount", JsonPrimitive(findings.size))
      put("toothCount", JsonPrimitive(teeth.size))
      put("overallScore", JsonPrimitive(0))
      put("reportSummary", JsonPrimitive(summaryText))
      put("status", JsonPrimitive("已评估完成"))
      put("pdfUrl", JsonPrimitive(""))
      // The report number is derived from the effective id, so each record gets its own number.
      put("reportNumber", JsonPrimitive("PG-TEST-20261006-$effectiveId"))
      put("assessmentDate", JsonPrimitive("2026-10-06"))
      put("clinicName", JsonPrimitive("测试口腔"))
      // A missing or non-boolean flag counts as false.
      val wechatAdded = base["wechatAdded"]?.jsonPrimitive?.booleanOrNull == true
      val authorized = base["phoneAuthorized"]?.jsonPrimitive?.booleanOrNull == true
      // Recomputes progress from the kept flags, with wechatAdded taking precedence over
      // authorization. write never produces "sent", so a record that delivery had marked sent
      // drops back to "wecom_added".
      put(
        "progress",
        JsonPrimitive(
          if (wechatAdded) {
            "wecom_added"
          } else if (authorized) {
            "archived"
          } else {
            "unarchived"
          },
        ),
      )
    }
    // Replaces the whole stored record in one assignment.
    records[effectiveId] = JsonObject(next)
    // Without this, a page call whose fallback list lacks the new id would not show the record.
    modified += effectiveId
    // Writing to a deleted id brings it back.
    deleted.remove(effectiveId)
    // Clearing a queued send means the next delivery call can report the welcome as sent again.
    queued.remove(effectiveId)
    // Returns the stored JSON in full, not a projection.
    return records.getValue(effectiveId).toString()
  }

  /**
   * Classifies a phone number by its last four digits and builds a fixed reply. It reads no store
   * state, so the same number always gets the same answer.
   */
  fun precheck(phone: String): String {
    // "0002" means an existing customer and "0003" means a family phone. Any other suffix,
    // including an empty string, is "new". authorize uses the same "0002" rule to pick an existing
    // patient id.
    val status = when {
      phone.endsWith("0002") -> "reuse"
      phone.endsWith("0003") -> "family_phone"
      else -> "new"
    }
    // The single candidate is used in both non-new modes, with a masked name.
    val candidate = HopuAssessmentPhoneCandidateDTO(
      name = "测**",
      createdAt = "2026-10-05T18:00:00Z",
      wechatAdded = false,
    )
    // candidateCount is 0 or 1, in step with the candidates list. Only "reuse" also sets
    // matchedPatient.
    return json.encodeToString(
      HopuAssessmentPhonePrecheckDTO(
        mode = status,
        message = when (status) {
          "reuse" -> "该客户已有档案，评估报告将关联到原档案"
          "family_phone" -> "该手机号下已有其他姓名的档案（家人/孩子常见）。本次将新建客户档案"
          else -> "将新建客户档案"
        },
        candidateCount = if (status == "new") 0 else 1,
        matchedPatient = if (status == "reuse") candidate else null,
        candidates = if (status == "new") emptyList() else listOf(candidate),
      ),
    )
  }

  /**
   * Records phone consent for an id and restarts delivery polling. It returns the updated stored
   * record.
   */
  @Synchronized
  fun authorize(id: String, body: String, fallback: String): String {
    // A body that does not decode throws before any state changes.
    val request = json.decodeFromString<HopuOralAssessmentAuthorizeDTO>(body)
    // If the id is unknown, this starts from the fallback, so after this call the record exists
    // under the given id.
    val current = (records[id] ?: json.parseToJsonElement(fallback).jsonObject).toMutableMap()
    current["phone"] = JsonPrimitive(request.phone)
    current["phoneRelation"] = JsonPrimitive(request.phoneRelation)
    current["phoneAuthorized"] = JsonPrimitive(true)
    // Authorizing always clears wechatAdded, even if it was set before. The customer must be added
    // again through delivery polling.
    current["wechatAdded"] = JsonPrimitive(false)
    // A phone ending in "0002" links to a shared existing patient, matching precheck's "reuse"
    // case. Any other phone gets a patient id derived from the record id.
    current["patientId"] = JsonPrimitive(if (request.phone.endsWith("0002")) "patient-existing" else "patient-$id")
    current["progress"] = JsonPrimitive("archived")
    records[id] = JsonObject(current)
    modified += id
    // Resets the count, so callbackAfter is measured from this authorization. For example, with
    // callbackAfter 3 the third delivery call after authorize is the first to report the customer
    // as added.
    polls[id] = 0
    return records.getValue(id).toString()
  }

  /**
   * Reports delivery progress for an id. Each call counts as one poll and can flip wechatAdded
   * once enough polls have passed since authorize.
   */
  @Synchronized
  fun delivery(id: String, callbackAfter: Int = 0): String {
    // The id may be unknown. The poll is still counted, and the reply treats the record as
    // unauthorized.
    val record = records[id]
    // merge stores and returns the incremented count, so the first poll yields 1.
    val pollCount = polls.merge(id, 1, Int::plus) ?: 1
    // Only a stored true counts as authorized or added. A missing record or flag reads as false.
    val authorized = record?.get("phoneAuthorized")?.jsonPrimitive?.booleanOrNull == true
    val alreadyAdded = record?.get("wechatAdded")?.jsonPrimitive?.booleanOrNull == true
    // Once added, the flag stays added. Otherwise it flips only for an authorized record, with a
    // positive callbackAfter, on or after that poll. The default callbackAfter of 0 never flips
    // it.
    val wechatAdded = alreadyAdded || (
      authorized && callbackAfter > 0 && pollCount >= callbackAfter
      )
    // The welcome counts as sent as soon as the customer is added, unless a send is queued for the
    // id.
    val welcomeSent = wechatAdded && id !in queued
    // Persists the change only for an existing record. Marking it modified keeps the updated
    // progress visible to page even with a fallback list.
    if (record != null && wechatAdded) {
      records[id] = JsonObject(record.toMutableMap().apply {
        put("wechatAdded", JsonPrimitive(true))
        put("progress", JsonPrimitive(if (welcomeSent) "sent" else "wecom_added"))
      })
      modified += id
    }
    // The stage checks run in order, so a record lacking phone authorization reports "unarchived"
    // even if wechatAdded is true.
    return json.encodeToString(
      HopuAssessmentDeliveryDTO(
        stage = when {
          // This mirrors the progress fallback in page, where a missing authorization also yields
          // "unarchived".
          !authorized -> "unarchived"
          // A sent welcome outranks a plain "added".
          welcomeSent -> "welcome_sent"
          // If the customer is added and a send is queued, the stage stays "added".
          wechatAdded -> "added"
          else -> "waiting_scan"
        },
        qrStatus = if (id in ready) "generated" else "failed",
        welcomeStatus = if (welcomeSent) "sent" else "",
        sendStatus = if (id in queued) "queued" else "",
        error = if (id in ready || wechatAdded) "" else "二维码生成失败，请重试",
        errorCode = if (id in ready || wechatAdded) "" else "wecom_failed",
        phoneAuthorized = authorized,
        wechatAdded = wechatAdded,
        phoneRelation = record?.get("phoneRelation")?.jsonPrimitive?.content ?: "self",
        progress = if (wechatAdded) {
          // This uses the same split that was persisted above, so the reply matches the stored
          // progress.
          if (welcomeSent) "sent" else "wecom_added"
        } else if (authorized) {
          "archived"
        } else {
          "unarchived"
        },
        canSend = wechatAdded && id !in queued,
        advisorQrUrl = if (id in ready) {
          "https://example.test/qr.png"
        } else {
          ""
        },
        sendAfter = if (id in queued) "2026-10-07T00:00:00Z" else "",
        terminal = welcomeSent,
      ),
    )
  }

  /**
   * Marks the QR code as generated for this id, then answers like delivery. This also counts as
   * one poll toward callbackAfter.
   */
  @Synchronized
  fun refresh(id: String): String {
    ready += id
    // delivery is also @Synchronized, and JVM monitors are reentrant, so the nested call runs
    // under the same lock.
    return delivery(id)
  }

  /**
   * Queues a send for any id, known or not, without checking authorization. It returns a result
   * whose id is derived from the record id.
   */
  @Synchronized
  fun send(id: String): String {
    // Once queued, delivery reports sendStatus "queued" and a sendAfter time. welcomeSent and
    // canSend stay false until write clears the queue.
    queued += id
    return json.encodeToString(HopuAssessmentSendResultDTO("send-$id", "queued"))
  }
}
