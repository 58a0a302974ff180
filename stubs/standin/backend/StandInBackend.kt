// Stand-in for the clinic server: an HTTP server on 127.0.0.1 that answers the app's REST calls from ClinicState.
package standin.backend

import com.lorvetec.workbench.android.api.HopuAuthUser
import com.lorvetec.workbench.android.api.HopuClinicMembership
import com.lorvetec.workbench.android.api.HopuCodeRequestResponse
import com.lorvetec.workbench.android.api.HopuCurrentTenantDTO
import com.lorvetec.workbench.android.api.HopuLoginResponse
import com.lorvetec.workbench.android.api.HopuMediaAssetDTO
import com.lorvetec.workbench.android.api.HopuPushDeviceDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import java.net.InetAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** An error answer, shaped as HopuApiClient.validate reads it: `{"code": …, "message": …}`. */
class ApiError(val status: Int, override val message: String, val code: String? = null) : RuntimeException(message)

/** One request being answered: its path parameters, the signed-in staff record and the body. */
class Exchange(
    val request: RecordedRequest,
    val params: List<String>,
    val staff: StaffMember?,
    val backend: StandInBackend,
) {
    val state: ClinicState get() = backend.state
    val me: StaffMember get() = staff ?: throw ApiError(401, "登录已失效，请重新登录", "UNAUTHORIZED")
    val body: JsonObject by lazy {
        // A body that is missing, not JSON or not a JSON object reads as an empty object, so such
        // a request fails the field checks (400 VALIDATION_ERROR and the like) rather than with a
        // parse error.
        runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    }

    fun text(name: String): String? = (body[name] as? JsonPrimitive)?.contentOrNull

    fun required(name: String, message: String): String =
        text(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, message, "VALIDATION_ERROR")

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    inline fun <reified T> ok(value: T): MockResponse = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(backend.json.encodeToString(serializer<T>(), value))
}

/** `open` routes answer without a token; the others answer 401 for an unknown or revoked one. */
class Route(val method: String, path: String, val open: Boolean = false, val handle: Exchange.() -> MockResponse) {
    val pattern = Regex(path.replace(Regex("\\{[^}]+}"), "([^/]+)"))
}

class StandInBackend {
    val state = ClinicState()
    val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }
    private val server = MockWebServer()
    private val routes: List<Route> = authRoutes + clinicRoutes + dashboardRoutes + assessmentRoutes + followupRoutes +
        pairingRoutes + assistantRoutes + staffRoutes + recordingRoutes + taskBoardRoutes + taskRoutes + patientRoutes +
        chairsideRoutes + visitRoutes + uploadRoutes + meetingRoutes
    lateinit var baseUrl: String
        private set
    /** Runs before each request is answered, outside the state lock: a test can hold one answer back here. */
    @Volatile var beforeAnswer: (RecordedRequest) -> Unit = {}

    fun start(port: Int = 0): StandInBackend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                beforeAnswer(request)
                // All answers run under the lock on state, one at a time; beforeAnswer runs before
                // the lock is taken, so a test that blocks there does not stop other requests from
                // being answered.
                return synchronized(state) { answer(request) }
            }
        }
        // The server listens on loopback only; port 0 takes any free port, and baseUrl is set from
        // the port actually bound, so read baseUrl only after start (lateinit throws before then).
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        return this
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl?.encodedPath.orEmpty()
        // Routes are tried in list order and the first full match of path and method wins; a path
        // that matches only under another method answers 404 here, not 405.
        val (route, match) = routes.firstNotNullOfOrNull { route ->
            route.pattern.matchEntire(path)?.takeIf { route.method == request.method }?.let { route to it }
        } ?: throw ApiError(404, "接口不存在：${request.method} $path", "NOT_FOUND")
        val staff = state.staffForToken(bearer(request))
        if (!route.open && staff == null) throw ApiError(401, "登录已失效，请重新登录", "UNAUTHORIZED")
        route.handle(Exchange(request, match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, staff, this))
    } catch (e: ApiError) {
        errorResponse(e.status, e.message, e.code)
    } catch (e: Exception) {
        // Any other exception becomes a 500 carrying its own message in the body.
        errorResponse(500, "服务器内部错误：${e.message}", "INTERNAL_ERROR")
    }

    private fun errorResponse(status: Int, message: String, code: String?) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(buildJsonObject { put("code", code); put("message", message) }.toString())
}

private fun bearer(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()

private fun membership(m: StaffMember, tenant: Tenant) =
    HopuClinicMembership(
        m.id,
        tenant.id,
        tenant.code,
        tenant.name,
        m.name,
        m.role,
        avatarKey = m.avatarKey,
        avatarUrl = m.avatarUrl,
    )

private fun Exchange.memberships(phone: String) =
    state.memberships(phone).map { membership(it, state.tenant(it.tenantId)) }

// A new token for one staff record, with the user and every clinic the person belongs to.
private fun Exchange.session(m: StaffMember): MockResponse {
    val tenant = state.tenant(m.tenantId)
    val memberships = memberships(m.phone)
    val user = HopuAuthUser(
        m.id, m.name, m.phone, m.role,
        tenantId = tenant.id, tenantCode = tenant.code, tenantName = tenant.name,
        avatarKey = m.avatarKey, avatarUrl = m.avatarUrl, memberships = memberships,
    )
    return ok(
        HopuLoginResponse(
            accessToken = state.issueToken(m),
            user = user,
            needsTenantSelection = false,
            tenants = memberships,
        ),
    )
}

// One clinic signs straight in; several answer a selection ticket and the clinic list.
private fun Exchange.signIn(phone: String): MockResponse {
    val members = state.memberships(phone)
    if (members.isEmpty()) throw ApiError(403, "该账号未加入任何门诊，请联系管理员", "NO_TENANT")
    if (members.size == 1) return session(members.single())
    // Selection tickets never expire in this stub; a ticket is removed only by a successful
    // select-tenant.
    val ticket = "ticket-${UUID.randomUUID()}".also { state.selectionTickets[it] = phone }
    return ok(HopuLoginResponse(needsTenantSelection = true, selectionTicket = ticket, tenants = memberships(phone)))
}

private fun Exchange.account(phone: String): Account =
    state.accounts[phone] ?: throw ApiError(404, "该手机号尚未注册，请联系管理员", "ACCOUNT_NOT_FOUND")

private fun Exchange.checkCode(phone: String) {
    // Login codes never expire here, despite the message: a code stays valid until a code login or
    // password reset with it succeeds, and each new request overwrites it.
    if (state.loginCodes[phone] == null || state.loginCodes[phone] != text("code")?.trim()) {
        throw ApiError(400, "验证码错误或已过期", "INVALID_CODE")
    }
}

// The same rules, and messages, as the sign-in screen's own check.
private fun checkNewPassword(password: String?, confirm: String?) {
    val value = password.orEmpty()
    when {
        value.length < 8 -> throw ApiError(400, "请设置至少 8 位的新密码", "WEAK_PASSWORD")
        value != confirm -> throw ApiError(400, "两次输入的密码不一致", "PASSWORD_MISMATCH")
        !(value.any { it.isLetter() } && value.any { it.isDigit() }) ->
            throw ApiError(400, "密码需要同时包含数字和字母，且不能使用简单弱密码", "WEAK_PASSWORD")
    }
}

private fun staffDto(m: StaffMember) = HopuStaffDTO(
    m.id,
    m.name,
    m.phone,
    m.role,
    active = m.active,
    avatarKey = m.avatarKey,
    avatarUrl = m.avatarUrl,
    isTenantAdmin = m.tenantAdmin,
)

private fun deviceDto(d: PushDevice) =
    HopuPushDeviceDTO(d.deviceId, d.deviceId, d.platform, d.provider, d.appVersion, d.active, d.lastSeenAt)

private val authRoutes = listOf(
    Route("POST", "/api/v1/auth/clinic/password-login", open = true) {
        val phone = required("phone", "请输入手机号")
        val password = state.accounts[phone]?.password
        if (state.accounts[phone] != null && password == null) {
            throw ApiError(400, "该账号尚未设置密码，请使用验证码登录", "PASSWORD_NOT_SET")
        }
        if (password == null || password != text("password")) throw ApiError(400, "手机号或密码错误", "INVALID_CREDENTIALS")
        signIn(phone)
    },
    Route("POST", "/api/v1/auth/clinic/code/request", open = true) {
        val phone = required("phone", "请输入手机号")
        if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "请输入正确的手机号", "INVALID_PHONE")
        val account = account(phone)
        val code = Random.nextInt(100000, 1000000).toString().also { state.loginCodes[phone] = it }
        // No message is sent; the code is only stored and handed back as debugCode.
        ok(HopuCodeRequestResponse(sent = true, requiresPasswordSetup = account.password == null, debugCode = code))
    },
    // An account without a password must set one here (password + password_confirm).
    Route("POST", "/api/v1/auth/clinic/code-login", open = true) {
        val phone = required("phone", "请输入手机号")
        val account = account(phone)
        checkCode(phone)
        if (account.password == null) {
            if (text("password").isNullOrBlank()) throw ApiError(400, "首次登录请先设置密码", "PASSWORD_SETUP_REQUIRED")
            checkNewPassword(text("password"), text("password_confirm"))
            account.password = text("password")
        }
        state.loginCodes.remove(phone)
        signIn(phone)
    },
    Route("POST", "/api/v1/auth/clinic/select-tenant", open = true) {
        val phone = state.selectionTickets[text("selection_ticket")]
            ?: throw ApiError(400, "选择门诊已过期，请重新登录", "INVALID_TICKET")
        val member = state.memberships(phone).firstOrNull { it.tenantId == text("tenant_id") }
            ?: throw ApiError(403, "您不属于该门诊", "TENANT_FORBIDDEN")
        state.selectionTickets.remove(text("selection_ticket"))
        session(member)
    },
    Route("POST", "/api/v1/auth/clinic/reset-password", open = true) {
        val phone = required("phone", "请输入手机号")
        val account = account(phone)
        checkCode(phone)
        checkNewPassword(text("new_password"), text("password_confirm"))
        account.password = text("new_password")
        state.loginCodes.remove(phone)
        ok(mapOf("ok" to true))
    },
    // The old token stays valid, so a request still in flight with it does not sign the user out.
    Route("POST", "/api/v1/auth/clinic/switch-tenant") {
        val member = state.memberships(me.phone).firstOrNull { it.tenantId == text("tenant_id") }
            ?: throw ApiError(403, "您不属于该门诊", "TENANT_FORBIDDEN")
        session(member)
    },
    Route("POST", "/api/v1/auth/clinic/change-password") {
        val account = account(me.phone)
        if (account.password != text("old_password")) throw ApiError(400, "原密码错误", "WRONG_PASSWORD")
        checkNewPassword(text("new_password"), text("password_confirm"))
        account.password = text("new_password")
        ok(mapOf("ok" to true))
    },
)

private val clinicRoutes = listOf(
    Route("GET", "/api/v1/clinic/tenants/current") {
        val tenant = state.tenant(me.tenantId)
        ok(
            HopuCurrentTenantDTO(
                tenant.id,
                tenant.name,
                fullMouthEnabled = true,
                parallelConsultationSwitchboardEnabled = true,
                doctorSwitchboardEnabled = true,
                assistRecordingEnabled = true,
                patientSourceConfigEnabled = true,
                patientSourceOptions = clinicPatientSources,
                effectivePatientSourceOptions = clinicPatientSources,
            ),
        )
    },
    Route("GET", "/api/v1/clinic/permissions") { ok(state.rolePermissions[me.tenantId].orEmpty()) },
    // Multipart: the part with a file name is stored and served back at public_url.
    Route("POST", "/api/v1/media/upload") {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: throw ApiError(400, "请选择要上传的文件", "FILE_REQUIRED")
        var file: Pair<ByteArray, String>? = null
        MultipartReader(request.body, boundary).use { reader ->
            generateSequence { reader.nextPart() }.forEach { part ->
                val bytes = part.body.readByteArray()
                if ("filename=" in part.headers["Content-Disposition"].orEmpty()) {
                    file = bytes to (part.headers["Content-Type"] ?: "application/octet-stream")
                }
            }
        }
        val (bytes, contentType) = file ?: throw ApiError(400, "请选择要上传的文件", "FILE_REQUIRED")
        val assetType = query("asset_type") ?: "misc"
        val id = "m-${UUID.randomUUID()}"
        val stored = MediaObject(id, assetType, "$assetType/$id", contentType, bytes).also { state.media[id] = it }
        ok(HopuMediaAssetDTO(id, assetType, stored.objectKey, "${backend.baseUrl}/media/$id", contentType))
    },
    Route("GET", "/media/{id}", open = true) {
        val media = state.media[params[0]] ?: throw ApiError(404, "文件不存在", "NOT_FOUND")
        MockResponse().setHeader("Content-Type", media.contentType).setBody(Buffer().write(media.bytes))
    },
    Route("PATCH", "/api/v1/clinic/staff/me/avatar") {
        me.avatarKey = required("avatar_key", "请选择头像")
        // avatar_url is stored as sent and is not derived from the key, unlike the staff write
        // routes, which look the key up among uploaded media.
        me.avatarUrl = text("avatar_url")
        ok(staffDto(me))
    },
    Route("POST", "/api/v1/clinic/push-devices") {
        val device = PushDevice(
            required("device_id", "缺少设备标识"), me.id, text("platform") ?: "android", text("provider") ?: "fcm",
            required("push_token", "缺少推送令牌"),
            text("app_version").orEmpty(),
            active = true,
            lastSeenAt = Instant.now().toString(),
        )
        state.pushDevices[device.deviceId] = device
        ok(deviceDto(device))
    },
    Route("DELETE", "/api/v1/clinic/push-devices/{id}") {
        val device = state.pushDevices[params[0]]?.takeIf { it.staffId == me.id }
            ?: throw ApiError(404, "推送设备不存在", "NOT_FOUND")
        // Removing a device only marks it inactive; it stays in pushDevices, and posting the same
        // device_id again replaces it.
        device.active = false
        ok(deviceDto(device))
    },
)
