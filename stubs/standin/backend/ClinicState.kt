// Stand-in for the clinic server: its state, kept in memory, and the seed it starts from.
package standin.backend

import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import java.util.UUID

class Tenant(val id: String, val code: String, val name: String)

class Account(val phone: String, var password: String?)

/** One staff record per clinic: a person who works in two clinics has two, sharing the phone. */
class StaffMember(
    val id: String,
    val tenantId: String,
    val phone: String,
    var name: String,
    var role: String,
    val tenantAdmin: Boolean = false,
    var active: Boolean = true,
    var avatarKey: String? = null,
    var avatarUrl: String? = null,
    var wecomUserId: String? = null,
)

class MediaObject(
    val id: String,
    val assetType: String,
    val objectKey: String,
    val contentType: String,
    val bytes: ByteArray,
)

class PushDevice(
    val deviceId: String,
    var staffId: String,
    var platform: String,
    var provider: String,
    var pushToken: String,
    var appVersion: String,
    var active: Boolean,
    var lastSeenAt: String,
)

/** The roles of ui/SystemScreen.kt's staffRoleOptions and the keys of its permission grid. */
val staffRoles = listOf("管理员", "前台", "咨询", "医生", "销售", "护助")
val permissionKeys = listOf(
    "task.supervise", "visitflow.manage", "patient.view", "rec.view", "followup_plan.view", "site.manage",
    "assessment.manage", "task_board.view", "dash.view", "staff.manage", "doctor_nurse_pairing.manage", "perm.config",
    "patient.edit", "patient.assign", "rec.proof", "task.ignore_review", "visit_flow.sync_today",
    "task.completion_override", "task.transfer_any",
)
private val seedPermissions = mapOf(
    "前台" to setOf(
        "task.supervise",
        "visitflow.manage",
        "patient.view",
        "rec.view",
        "followup_plan.view",
        "patient.edit",
        "visit_flow.sync_today",
    ),
    "咨询" to setOf(
        "task.supervise",
        "visitflow.manage",
        "patient.view",
        "rec.view",
        "followup_plan.view",
        "assessment.manage",
        "patient.edit",
        "rec.proof",
    ),
    "医生" to setOf(
        "task.supervise",
        "visitflow.manage",
        "patient.view",
        "rec.view",
        "followup_plan.view",
        "assessment.manage",
    ),
    "销售" to setOf(
        "task.supervise",
        "patient.view",
        "rec.view",
        "followup_plan.view",
        "site.manage",
        "assessment.manage",
        "patient.edit",
    ),
    "护助" to setOf("task.supervise", "visitflow.manage", "patient.view", "rec.view"),
)

/**
 * Everything the stand-in knows. Handlers run one at a time under this object's lock; a test
 * that reads or changes the state while the app runs should take the same lock.
 */
class ClinicState {
    val tenants = mutableListOf<Tenant>()
    val accounts = mutableMapOf<String, Account>()
    val staff = mutableListOf<StaffMember>()
    /** Bearer token → staff id; a staff record belongs to one clinic, so it also fixes the tenant. */
    val tokens = mutableMapOf<String, String>()
    /** Selection ticket → phone, for a sign-in that must still pick its clinic. */
    val selectionTickets = mutableMapOf<String, String>()
    /** Phone → the last SMS code sent to it; a code is used up by a sign-in or reset. */
    val loginCodes = mutableMapOf<String, String>()
    /** Tenant id → one row per role and permission key. */
    val rolePermissions = mutableMapOf<String, List<HopuRolePermissionDTO>>()
    val media = mutableMapOf<String, MediaObject>()
    val pushDevices = mutableMapOf<String, PushDevice>()
    /** Doctor-nurse pairings and temporary nurse substitutions (PairingRoutes.kt). */
    val pairings = PairingBook()
    /** The patients of both clinics (ClinicRecords.kt). */
    val patients = mutableListOf<PatientRecord>()
    /** Quick notes, profile changes and quick-note voice streams of the patient centre (PatientRoutes.kt). */
    val patientCentre = PatientCentreState()
    /** Staff id → that member's assistant timeline (AssistantRoutes.kt). */
    val assistant = mutableMapOf<String, AssistantTimeline>()
    /** The outreach sites and the assessment mock behind the reports (AssessmentRoutes.kt). */
    val siteAssessments = SiteAssessmentState()
    /** Follow-up items and the WeCom group-send tasks created for them (FollowupRoutes.kt). */
    val followups = mutableListOf<FollowupItem>()
    val weComTasks = mutableListOf<WeComTask>()
    /** Visit flows, the external system's appointments and its import jobs (VisitRoutes.kt). */
    val visits = VisitBook()
    /** The recordings of both clinics and their change revision (RecordingRoutes.kt). */
    val recordings = RecordingBook()
    /** Recording upload sessions, their segments and task links (UploadRoutes.kt). */
    val uploads = UploadBook()
    /** Meeting recordings' transcripts, drafts and created tasks (MeetingRoutes.kt). */
    val meetings = MeetingBook()
    /** Chairside intraoral captures and the full-mouth records made from them (ChairsideRoutes.kt). */
    val chairside = ChairsideBook()
    /** The clinics' tasks (TaskRoutes.kt). */
    val tasks = mutableListOf<TaskRecord>()
    /** Visits with their recordings, checkup snapshots, leave and thresholds of the task board (TaskBoardRoutes.kt). */
    val taskBoard = TaskBoardState()

    init {
        seed()
        seedPairings()
        seedPatients()
        seedPatientCentre()
        seedAssistant()
        seedFollowups()
        seedRecordings()
        seedVisits()
        seedTasks()
        seedTaskBoard()
        seedChairside()
        seedMeetings()
    }

    fun tenant(id: String): Tenant = tenants.first { it.id == id }

    fun memberships(phone: String): List<StaffMember> = staff.filter { it.phone == phone && it.active }

    fun staffForToken(token: String?): StaffMember? =
        token?.let { tokens[it] }?.let { id -> staff.firstOrNull { it.id == id && it.active } }

    fun issueToken(member: StaffMember): String = "sk-${UUID.randomUUID()}".also { tokens[it] = member.id }

    /** Revokes one token: the next call with it answers 401. */
    @Synchronized
    fun revokeToken(token: String) {
        tokens.remove(token)
    }

    /** Revokes every token issued to the person with this phone. */
    @Synchronized
    fun revokeTokensOf(phone: String) {
        val ids = staff.filter { it.phone == phone }.map { it.id }.toSet()
        tokens.values.removeAll { it in ids }
    }

    /**
     * Two clinics, t-1 "好普口腔·中心店" and t-2 "好普口腔·东城店". Sign-in by phone and password:
     *
     * | phone       | password    | name   | role (clinic)                   |
     * |-------------|-------------|--------|---------------------------------|
     * | 13800000001 | Admin1234   | 王院长 | 管理员, clinic admin (t-1)       |
     * | 13800000002 | Front1234   | 李前台 | 前台 (t-1)                       |
     * | 13800000003 | Consult1234 | 赵咨询 | 咨询 (t-1)                       |
     * | 13800000004 | Doctor1234  | 陈医生 | 医生 (t-1)                       |
     * | 13800000005 | Sales1234   | 孙销售 | 销售 (t-1)                       |
     * | 13800000006 | Nurse1234   | 周护士 | 护助 (t-1)                       |
     * | 13800000007 | Multi1234   | 吴经理 | 咨询 (t-1) and 管理员 (t-2): sign-in asks for the clinic |
     * | 13800000008 | Doctor1234  | 郑医生 | 医生 (t-2)                       |
     * | 13800000009 | (none)      | 钱新人 | 护助 (t-1): SMS-code sign-in only, which must set a password |
     *
     * Role permissions: 管理员 has every key, the other roles the sets in seedPermissions.
     */
    private fun seed() {
        tenants += Tenant("t-1", "hopu-center", "好普口腔·中心店")
        tenants += Tenant("t-2", "hopu-east", "好普口腔·东城店")
        fun person(phone: String, password: String?, name: String, vararg roles: Pair<String, String>) {
            accounts[phone] = Account(phone, password)
            roles.forEach { (tenantId, role) ->
                staff += StaffMember("s-${staff.size + 1}", tenantId, phone, name, role, tenantAdmin = role == "管理员")
            }
        }
        person("13800000001", "Admin1234", "王院长", "t-1" to "管理员")
        person("13800000002", "Front1234", "李前台", "t-1" to "前台")
        person("13800000003", "Consult1234", "赵咨询", "t-1" to "咨询")
        person("13800000004", "Doctor1234", "陈医生", "t-1" to "医生")
        person("13800000005", "Sales1234", "孙销售", "t-1" to "销售")
        person("13800000006", "Nurse1234", "周护士", "t-1" to "护助")
        person("13800000007", "Multi1234", "吴经理", "t-1" to "咨询", "t-2" to "管理员")
        person("13800000008", "Doctor1234", "郑医生", "t-2" to "医生")
        person("13800000009", null, "钱新人", "t-1" to "护助")
        tenants.forEach { tenant ->
            rolePermissions[tenant.id] = staffRoles.flatMap { role ->
                permissionKeys.map { key ->
                    HopuRolePermissionDTO(
                        role = role,
                        permKey = key,
                        enabled = role == "管理员" || key in seedPermissions[role].orEmpty(),
                    )
                }
            }
        }
    }
}
