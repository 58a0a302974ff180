// Stand-in for the clinic server: the conversion dashboard's figures, computed from ClinicState.patients of the
// caller's clinic.
package standin.backend

import com.lorvetec.workbench.android.api.HopuConversionDashboardDTO
import com.lorvetec.workbench.android.api.HopuDashboardSourceMetricDTO
import com.lorvetec.workbench.android.api.HopuDashboardStageCountDTO
import com.lorvetec.workbench.android.api.HopuSiteAssessmentMetricsDTO
import com.lorvetec.workbench.android.api.HopuSiteAssessmentSiteMetricDTO
import com.lorvetec.workbench.android.api.HopuSiteAssessmentTypeMetricDTO
import com.lorvetec.workbench.android.api.HopuStageDwellDTO
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/** Converted (成交) patients: those in treatment or after it (履约), and returning ones (复购老客). */
private val convertedStages = setOf("治疗履约", "结果维护", "定期召回")

private fun percent(part: Int, whole: Int) = if (whole == 0) 0 else (part * 100.0 / whole).roundToInt()

// The clinic's admin, or a role whose dash.view row is on, may see the dashboard.
private fun Exchange.dashboardPatients(): List<PatientRecord> {
    val allowed = me.tenantAdmin || state.rolePermissions[me.tenantId].orEmpty().any {
        it.role == me.role && it.permKey == "dash.view" && it.enabled
    }
    if (!allowed) throw ApiError(403, "当前角色无权查看转化看板", "FORBIDDEN")
    return state.patients.filter { it.tenantId == me.tenantId }
}

private fun stageCounts(patients: List<PatientRecord>) =
    patientStages.map { stage -> HopuDashboardStageCountDTO(stage, stage, patients.count { it.stage == stage }) }

private class AssessmentTally(val assessments: List<Pair<PatientRecord, PatientSiteAssessment>>) {
    val total = assessments.size
    val generated = assessments.count { it.second.reportGenerated }
    val authorized = assessments.count { it.second.phoneAuthorized }
    val wechat = assessments.count { it.second.wechatAdded }
    val filed = assessments.count { it.first.medicalRecordNo != null }
}

internal val dashboardRoutes = listOf(
    Route("GET", "/api/v1/clinic/dashboard/conversion") {
        val patients = dashboardPatients()
        val today = clinicToday()
        val month = patients.filter { YearMonth.from(it.createdAt) == YearMonth.from(today) }
        val converted = patients.count { it.stage in convertedStages }
        val sources = patients.groupBy { it.source }.map { (source, group) ->
            HopuDashboardSourceMetricDTO(source, source, group.size, group.count { it.stage in convertedStages })
        }.sortedByDescending { it.total }
        ok(
            HopuConversionDashboardDTO(
                totalPatients = patients.size,
                monthNewPatients = month.size,
                convertedPatients = converted,
                monthLabel = "${today.year}年${today.monthValue}月",
                monthStageCounts = stageCounts(month),
                stageCounts = stageCounts(patients),
                sourceMetrics = sources,
                conversionRate = percent(converted, patients.size),
            ),
        )
    },
    // Average days the patients now in each stage have spent in it.
    Route("GET", "/api/v1/clinic/dashboard/stage-dwell") {
        val patients = dashboardPatients()
        val today = clinicToday()
        ok(patientStages.map { stage ->
            val days = patients.filter { it.stage == stage }
                .map { ChronoUnit.DAYS.between(it.stageEnteredAt, today).toDouble() }
            HopuStageDwellDTO(
                stage,
                if (days.isEmpty()) 0.0 else (days.average() * 10).roundToInt() / 10.0,
                days.size,
                days.size,
            )
        })
    },
    Route("GET", "/api/v1/clinic/dashboard/site-assessments") {
        val assessed = dashboardPatients().flatMap { patient -> patient.assessments.map { patient to it } }
        val all = AssessmentTally(assessed)
        val month = YearMonth.from(clinicToday())
        val bySite = assessed.groupBy { it.second.siteId }.map { (siteId, group) ->
            val t = AssessmentTally(group)
            HopuSiteAssessmentSiteMetricDTO(
                siteId,
                siteId,
                group.first().second.site,
                group.first().second.siteType,
                t.total,
                t.authorized,
                t.wechat,
                t.filed,
            )
        }.sortedByDescending { it.total }
        val byType = assessed.groupBy { it.second.siteType }.map { (type, group) ->
            val t = AssessmentTally(group)
            HopuSiteAssessmentTypeMetricDTO(type, type, t.total, t.authorized, t.wechat, t.filed)
        }
        ok(
            HopuSiteAssessmentMetricsDTO(
                totalReports = all.total,
                generatedReports = all.generated,
                monthlyReports = assessed.count { YearMonth.from(it.second.createdAt) == month },
                authorizedPhones = all.authorized,
                wechatAdded = all.wechat,
                createdPatients = all.filed,
                authorizationRate = percent(all.authorized, all.total),
                wechatRate = percent(all.wechat, all.total),
                patientCreateRate = percent(all.filed, all.total),
                bySiteType = byType,
                bySite = bySite,
                total = all.total,
                generated = all.generated,
                pending = all.total - all.generated,
            ),
        )
    },
)
