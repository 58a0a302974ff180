// Stand-in for the clinic server's doctor-nurse pairings (固定搭配) and temporary nurse substitutions (临时替班).
package standin.backend

import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDTO
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingDeleteDTO
import com.lorvetec.workbench.android.api.HopuDoctorNursePairingPageDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionDeleteDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionMutationDTO
import com.lorvetec.workbench.android.api.HopuNurseTemporarySubstitutionPageDTO
import com.lorvetec.workbench.android.api.HopuPairingStaffOptionDTO
import com.lorvetec.workbench.android.api.HopuPairingStaffOptionPageDTO
import java.time.Instant
import java.time.LocalDate

/** A doctor's fixed nurse from [from] to [to] (open-ended when null); a delete cancels it. */
class FixedPairing(
    val id: String, val tenantId: String, var doctorId: String, var nurseId: String,
    var from: LocalDate, var to: LocalDate?,
    /** The end it had before a later pairing cut it short; a delete of that later pairing restores it. */
    var intendedTo: LocalDate? = null,
    var cancelledAt: String? = null, var cancelledBy: String? = null,
    val createdAt: String = Instant.now().toString(), var updatedAt: String = createdAt,
)

/** [substituteId] covers [absentId]'s nurse tasks from [start] to [end], both inclusive. */
class NurseSubstitution(
    val id: String, val tenantId: String, var absentId: String, var substituteId: String,
    var start: LocalDate, var end: LocalDate,
    var cancelledBy: String? = null,
    val createdAt: String = Instant.now().toString(), var updatedAt: String = createdAt,
)

class PairingBook {
    val fixed = mutableListOf<FixedPairing>()
    val substitutions = mutableListOf<NurseSubstitution>()
    var nextId = 1
}

const val DOCTOR_ROLE = "医生"
const val NURSE_ROLE = "护助"

/** t-1: 陈医生 has worked with 周护士 since 30 days ago; 钱新人 covers 周护士 for three days next week. */
internal fun ClinicState.seedPairings() {
    fun id(name: String) = staff.first { it.name == name && it.tenantId == "t-1" }.id
    val today = LocalDate.now()
    pairings.fixed += FixedPairing("dnp-${pairings.nextId++}", "t-1", id("陈医生"), id("周护士"), today.minusDays(30), null)
    pairings.substitutions += NurseSubstitution(
        "nts-${pairings.nextId++}",
        "t-1",
        id("周护士"),
        id("钱新人"),
        today.plusDays(7),
        today.plusDays(9),
    )
}

private fun status(p: FixedPairing, today: LocalDate = LocalDate.now()) = when {
    p.cancelledAt != null -> "cancelled"
    p.from > today -> "scheduled"
    p.to != null && p.to!! < today -> "ended"
    else -> "active"
}

private fun status(s: NurseSubstitution, today: LocalDate = LocalDate.now()) = when {
    s.cancelledBy != null -> "cancelled"
    s.start > today -> "scheduled"
    s.end < today -> "ended"
    else -> "active"
}

private fun Exchange.name(id: String?) = state.staff.firstOrNull { it.id == id }?.name.orEmpty()

private fun Exchange.dto(p: FixedPairing) = HopuDoctorNursePairingDTO(
    p.id, p.doctorId, name(p.doctorId), p.nurseId, name(p.nurseId), nurseIsDoctorSelf = p.nurseId == p.doctorId,
    effectiveFrom = p.from.toString(),
    effectiveTo = p.to?.toString(),
    intendedEffectiveTo = p.intendedTo?.toString(),
    status = status(p),
    cancelledAt = p.cancelledAt, cancelledBy = p.cancelledBy, cancelledByName = p.cancelledBy?.let { name(it) },
    createdAt = p.createdAt, updatedAt = p.updatedAt,
)

private fun Exchange.dto(s: NurseSubstitution) = HopuNurseTemporarySubstitutionDTO(
    s.id,
    s.absentId,
    name(s.absentId),
    s.substituteId,
    name(s.substituteId),
    s.start.toString(),
    s.end.toString(),
    status(s),
    cancelledBy = s.cancelledBy,
    cancelledByName = s.cancelledBy?.let { name(it) },
    createdAt = s.createdAt,
    updatedAt = s.updatedAt,
)

private fun Exchange.checkManage() {
    val allowed = me.tenantAdmin || state.rolePermissions[me.tenantId].orEmpty()
        .any { it.role == me.role && it.permKey == "doctor_nurse_pairing.manage" && it.enabled }
    if (!allowed) throw ApiError(403, "没有医护搭配的管理权限", "FORBIDDEN")
}

private fun Exchange.date(name: String, missing: String): LocalDate = required(name, missing).let {
    runCatching { LocalDate.parse(it.trim()) }.getOrNull()
        ?: throw ApiError(400, "日期格式应为 YYYY-MM-DD", "VALIDATION_ERROR")
}

private fun Exchange.member(id: String, role: String, missing: String) =
    state.staff.firstOrNull { it.id == id && it.tenantId == me.tenantId && it.active && it.role == role }
        ?: throw ApiError(400, missing, "VALIDATION_ERROR")

private fun <T> Exchange.page(rows: List<T>): Pair<List<T>, Int> {
    val limit = query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 10
    val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    return rows.drop(offset).take(limit) to limit
}

private fun overlaps(aFrom: LocalDate, aTo: LocalDate?, bFrom: LocalDate, bTo: LocalDate?) =
    aFrom <= (bTo ?: LocalDate.MAX) && bFrom <= (aTo ?: LocalDate.MAX)

private fun Exchange.fixedPairing(id: String) =
    state.pairings.fixed.firstOrNull { it.id == id && it.tenantId == me.tenantId && it.cancelledAt == null }
        ?: throw ApiError(404, "固定搭配不存在或已删除", "NOT_FOUND")

private fun Exchange.substitution(id: String) =
    state.pairings.substitutions.firstOrNull { it.id == id && it.tenantId == me.tenantId && it.cancelledBy == null }
        ?: throw ApiError(404, "临时替班不存在或已删除", "NOT_FOUND")

/** The written fields of a pairing, checked: a doctor, a nurse (or the doctor), a start and an end not before it. */
private fun Exchange.pairingFields(): Triple<Pair<String, String>, LocalDate, LocalDate?> {
    val doctor = member(required("doctor_user_id", "请选择医生"), DOCTOR_ROLE, "所选医生不存在").id
    val nurseId = required("nurse_user_id", "请选择护士")
    val nurse = if (nurseId == doctor) doctor else member(nurseId, NURSE_ROLE, "所选护士不存在").id
    val from = date("effective_from", "请选择开始日期")
    val to = text("effective_to")?.takeIf { it.isNotBlank() }?.let { date("effective_to", "") }
    if (to != null && to < from) throw ApiError(400, "结束日期不能早于开始日期", "VALIDATION_ERROR")
    return Triple(doctor to nurse, from, to)
}

private fun Exchange.substitutionFields(): Pair<Pair<String, String>, Pair<LocalDate, LocalDate>> {
    val absent = member(required("absent_nurse_user_id", "请选择请假护士"), NURSE_ROLE, "所选请假护士不存在").id
    val substitute = member(required("substitute_nurse_user_id", "请选择替班护士"), NURSE_ROLE, "所选替班护士不存在").id
    if (absent == substitute) throw ApiError(400, "请假护士和替班护士不能是同一人", "VALIDATION_ERROR")
    val start = date("start_date", "请选择开始日期")
    val end = date("end_date", "请选择结束日期")
    if (end < start) throw ApiError(400, "结束日期不能早于开始日期", "VALIDATION_ERROR")
    return (absent to substitute) to (start to end)
}

private fun Exchange.checkNoSubstitutionOverlap(
    absent: String,
    start: LocalDate,
    end: LocalDate,
    except: NurseSubstitution?,
) {
    if (state.pairings.substitutions.any {
            it !== except && it.tenantId == me.tenantId && it.cancelledBy == null && it.absentId == absent &&
                overlaps(it.start, it.end, start, end)
        }
    ) {
        throw ApiError(409, "该护士在所选日期已有临时替班", "SUBSTITUTION_OVERLAP")
    }
}

internal val pairingRoutes = listOf(
    Route("GET", "/api/v1/clinic/doctor-nurse-pairings/staff-options") {
        checkManage()
        val role = when (query("role")) {
            "doctor" -> DOCTOR_ROLE
            "nurse" -> NURSE_ROLE
            else -> throw ApiError(400, "未知的人员类型", "VALIDATION_ERROR")
        }
        val keyword = query("keyword")?.trim().orEmpty()
        val rows = state.staff.filter {
            it.tenantId == me.tenantId && it.active && it.role == role && keyword in it.name
        }
        val (items, limit) = page(rows)
        ok(
            HopuPairingStaffOptionPageDTO(
                items.map { HopuPairingStaffOptionDTO(it.id, it.name, query("role")!!, it.name) },
                rows.size,
                limit,
                query("offset")?.toIntOrNull() ?: 0,
            ),
        )
    },
    // Without a status filter, deleted pairings are left out; newest start first.
    Route("GET", "/api/v1/clinic/doctor-nurse-pairings") {
        checkManage()
        val rows = state.pairings.fixed.filter { p ->
            p.tenantId == me.tenantId &&
                (query("doctor_user_id")?.let { it == p.doctorId } ?: true) &&
                (query("nurse_user_id")?.let { it == p.nurseId } ?: true) &&
                (query("status")?.let { it == status(p) } ?: (status(p) != "cancelled"))
        }.sortedWith(compareByDescending<FixedPairing> { it.from }.thenByDescending { it.createdAt })
        val (items, limit) = page(rows)
        ok(HopuDoctorNursePairingPageDTO(items.map { dto(it) }, rows.size, limit, query("offset")?.toIntOrNull() ?: 0))
    },
    // A new pairing ends the doctor's pairing that runs over its start (the day before); any other overlap is refused.
    Route("POST", "/api/v1/clinic/doctor-nurse-pairings") {
        checkManage()
        val (people, from, to) = pairingFields()
        val mine = state.pairings.fixed.filter {
            it.tenantId == me.tenantId && it.doctorId == people.first && it.cancelledAt == null
        }
        val previous = mine.firstOrNull { it.from < from && (it.to == null || it.to!! >= from) }
        if (mine.any { it !== previous && overlaps(it.from, it.to, from, to) }) {
            throw ApiError(409, "该医生在所选日期已有固定搭配", "PAIRING_OVERLAP")
        }
        previous?.let { it.intendedTo = it.to; it.to = from.minusDays(1); it.updatedAt = Instant.now().toString() }
        val pairing = FixedPairing("dnp-${state.pairings.nextId++}", me.tenantId, people.first, people.second, from, to)
        state.pairings.fixed += pairing
        ok(dto(pairing))
    },
    Route("PATCH", "/api/v1/clinic/doctor-nurse-pairings/{id}") {
        checkManage()
        val pairing = fixedPairing(params[0])
        if (status(pairing) == "ended") throw ApiError(409, "已结束的固定搭配不能修改", "PAIRING_ENDED")
        val (people, from, to) = pairingFields()
        if (state.pairings.fixed.any {
                it !== pairing && it.tenantId == me.tenantId && it.doctorId == people.first && it.cancelledAt == null &&
                    overlaps(it.from, it.to, from, to)
            }
        ) {
            throw ApiError(409, "该医生在所选日期已有固定搭配", "PAIRING_OVERLAP")
        }
        pairing.doctorId = people.first; pairing.nurseId = people.second; pairing.from = from; pairing.to = to
        pairing.updatedAt = Instant.now().toString()
        ok(dto(pairing))
    },
    // Cancels the pairing; the one it had cut short gets its end back.
    Route("DELETE", "/api/v1/clinic/doctor-nurse-pairings/{id}") {
        checkManage()
        val pairing = fixedPairing(params[0])
        val previousStatus = status(pairing)
        pairing.cancelledAt = Instant.now().toString()
        pairing.cancelledBy = me.id
        pairing.updatedAt = pairing.cancelledAt!!
        val mine = state.pairings.fixed.filter {
            it.tenantId == me.tenantId && it.doctorId == pairing.doctorId && it.cancelledAt == null
        }
        val restored = mine.firstOrNull { it.to == pairing.from.minusDays(1) }
        val before = restored?.to
        restored?.let { it.to = it.intendedTo; it.intendedTo = null }
        val current = mine.firstOrNull { status(it) == "active" }
        val next = mine.filter { status(it) == "scheduled" }.minByOrNull { it.from }
        ok(
            HopuDoctorNursePairingDeleteDTO(
                "已删除固定搭配", dto(pairing), previousStatus,
                restoredPairingId = restored?.id,
                restoredEffectiveToBefore = before?.toString(),
                restoredEffectiveToAfter = restored?.to?.toString(),
                nextPairingId = next?.id, hasNextScheduled = next != null,
                currentPairingId = current?.id,
                currentNurseUserId = current?.nurseId,
                currentNurseName = current?.let { name(it.nurseId) },
                currentPairingStatus = current?.let { status(it) }, hasCurrentPairing = current != null,
                chainRepairStatus = if (restored != null) "restored" else "not_required",
            ),
        )
    },
    // Filters: either nurse, a date range the substitution overlaps, and status (deleted ones only on request).
    Route("GET", "/api/v1/clinic/nurse-temporary-substitutions") {
        checkManage()
        val from = query("date_from")?.let {
            runCatching { LocalDate.parse(it) }.getOrNull()
                ?: throw ApiError(400, "日期格式应为 YYYY-MM-DD", "VALIDATION_ERROR")
        }
        val to = query("date_to")?.let {
            runCatching { LocalDate.parse(it) }.getOrNull()
                ?: throw ApiError(400, "日期格式应为 YYYY-MM-DD", "VALIDATION_ERROR")
        }
        val rows = state.pairings.substitutions.filter { s ->
            s.tenantId == me.tenantId &&
                (query("absent_nurse_user_id")?.let { it == s.absentId } ?: true) &&
                (query("substitute_nurse_user_id")?.let { it == s.substituteId } ?: true) &&
                overlaps(s.start, s.end, from ?: LocalDate.MIN, to) &&
                (query("status")?.let { it == status(s) } ?: (status(s) != "cancelled"))
        }.sortedWith(compareByDescending<NurseSubstitution> { it.start }.thenByDescending { it.createdAt })
        val (items, limit) = page(rows)
        ok(
            HopuNurseTemporarySubstitutionPageDTO(
                items.map { dto(it) },
                rows.size,
                limit,
                query("offset")?.toIntOrNull() ?: 0,
            ),
        )
    },
    // The stand-in keeps no nurse tasks for this module, so no task is handed over (affected counts 0).
    Route("POST", "/api/v1/clinic/nurse-temporary-substitutions") {
        checkManage()
        val (people, dates) = substitutionFields()
        checkNoSubstitutionOverlap(people.first, dates.first, dates.second, null)
        val row = NurseSubstitution(
            "nts-${state.pairings.nextId++}",
            me.tenantId,
            people.first,
            people.second,
            dates.first,
            dates.second,
        )
        state.pairings.substitutions += row
        ok(HopuNurseTemporarySubstitutionMutationDTO(dto(row), created = true))
    },
    Route("PATCH", "/api/v1/clinic/nurse-temporary-substitutions/{id}") {
        checkManage()
        val row = substitution(params[0])
        if (status(row) != "scheduled") throw ApiError(409, "只有未开始的临时替班可以修改", "SUBSTITUTION_STARTED")
        val (people, dates) = substitutionFields()
        checkNoSubstitutionOverlap(people.first, dates.first, dates.second, row)
        row.absentId = people.first; row.substituteId = people.second; row.start = dates.first; row.end = dates.second
        row.updatedAt = Instant.now().toString()
        ok(HopuNurseTemporarySubstitutionMutationDTO(dto(row), created = false))
    },
    Route("DELETE", "/api/v1/clinic/nurse-temporary-substitutions/{id}") {
        checkManage()
        val row = substitution(params[0])
        if (status(row) == "ended") throw ApiError(409, "已结束的临时替班不能删除", "SUBSTITUTION_ENDED")
        row.cancelledBy = me.id
        row.updatedAt = Instant.now().toString()
        ok(HopuNurseTemporarySubstitutionDeleteDTO("已删除临时替班"))
    },
)
