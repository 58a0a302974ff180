// Stand-in for the clinic server: its patient records (the clinic's customers), kept in ClinicState.patients, and their
// seed.
package standin.backend

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** The P1–P8 stages of a patient, in funnel order, by the names the app sends and shows. */
val patientStages = listOf("线索触达", "到院接诊", "未成交跟进", "成交排期", "治疗履约", "结果维护", "定期召回", "沉睡唤醒")

/** The clinic's own day: dates are kept and compared in Asia/Shanghai. */
fun clinicToday(): LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))
fun clinicNow(): LocalDateTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))

/**
 * An oral assessment made for the patient at an outreach site (点位, as in AssessmentRoutes.kt), and how far its report
 * went.
 */
class PatientSiteAssessment(
    val siteId: String,
    val site: String,
    val siteType: String,
    val createdAt: LocalDate,
    var reportGenerated: Boolean = false,
    var phoneAuthorized: Boolean = false,
    var wechatAdded: Boolean = false,
)

/**
 * One patient of one clinic. [stage] is one of [patientStages], entered on [stageEnteredAt];
 * [medicalRecordNo] is set once the patient is filed (建档) at the clinic.
 */
class PatientRecord(
    val id: String,
    val tenantId: String,
    var name: String,
    var phone: String,
    var stage: String,
    var source: String,
    val createdAt: LocalDate,
    var stageEnteredAt: LocalDate = createdAt,
    var medicalRecordNo: String? = null,
    val assessments: MutableList<PatientSiteAssessment> = mutableListOf(),
) {
    // The patient centre's fields (PatientRoutes.kt): profile, value judgement, the three owners, the family contact.
    var gender = ""; var age = ""; var substatus = ""; var projectIntent = "-"; var aiSummary: String? = null
    var customerLevel = "C"; var customerScore = 0; var intentLevel = "低"
    var dealPossibility: String? = null; var projectValue: String? = null
    var owner = ""; var salesOwner = ""; var doctorOwner = ""
    var familyContactId: String? = null; var familyRelation: String? = null
    var updatedAt: String = createdAt.atTime(9, 0).atOffset(java.time.ZoneOffset.ofHours(8)).toString()
}

/** Eight patients of t-1, one in each stage, and three of t-2; dates count back from today. */
internal fun ClinicState.seedPatients() {
    val today = clinicToday()
    fun patient(
        tenantId: String,
        name: String,
        stage: String,
        source: String,
        createdDaysAgo: Long,
        inStageDays: Long,
        recordNo: String?,
        vararg assessments: PatientSiteAssessment,
    ) {
        val n = patients.size + 1
        patients += PatientRecord(
            "p-$n", tenantId, name, "1390000%04d".format(n), stage, source,
            today.minusDays(createdDaysAgo), today.minusDays(inStageDays), recordNo, assessments.toMutableList(),
        )
    }
    fun assessment(
        siteId: String,
        site: String,
        type: String,
        daysAgo: Long,
        generated: Boolean,
        authorized: Boolean,
        wechat: Boolean,
    ) =
        PatientSiteAssessment(siteId, site, type, today.minusDays(daysAgo), generated, authorized, wechat)
    patient("t-1", "张晓雨", "线索触达", "线下活动", 2, 2, null, assessment("site-mall", "万达广场活动", "线下活动", 2, true, true, false))
    patient("t-1", "李明", "到院接诊", "美团", 12, 3, "MR-1002")
    patient(
        "t-1",
        "王芳",
        "未成交跟进",
        "线下活动",
        40,
        18,
        "MR-1003",
        assessment("site-mall", "万达广场活动", "线下活动", 41, true, true, true),
    )
    patient("t-1", "刘洋", "成交排期", "客户转介绍", 55, 6, "MR-1004")
    patient("t-1", "陈静", "治疗履约", "抖音", 90, 35, "MR-1005")
    patient(
        "t-1",
        "赵磊",
        "结果维护",
        "长期驻点",
        150,
        12,
        "MR-1006",
        assessment("test-site", "测试社区点位", "长期驻点", 151, true, true, true),
    )
    patient("t-1", "孙丽", "定期召回", "自然流", 400, 60, "MR-1007")
    patient("t-1", "周强", "沉睡唤醒", "美团", 520, 200, "MR-1008")
    patient("t-2", "吴敏", "线索触达", "长期驻点", 1, 1, null, assessment("site-east", "东城小学", "长期驻点", 1, false, false, false))
    patient("t-2", "郑浩", "治疗履约", "自然流", 70, 21, "MR-2001")
    patient(
        "t-2",
        "冯雪",
        "到院接诊",
        "长期驻点",
        20,
        4,
        "MR-2002",
        assessment("site-east", "东城小学", "长期驻点", 22, true, true, false),
    )
}
