// Stand-in for the clinic server: staff management and role permissions (ui/SystemScreen), on ClinicState's staff,
// accounts and rolePermissions.
package standin.backend

import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.api.HopuRolePermissionSaveDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO

private fun staffRecord(m: StaffMember) = HopuStaffDTO(
    m.id, m.name, m.phone, m.role, wecomUserId = m.wecomUserId, active = m.active,
    avatarKey = m.avatarKey, avatarUrl = m.avatarUrl, isTenantAdmin = m.tenantAdmin,
)

// The clinic's admins, and roles whose permission row for [key] is on, may call these routes.
private fun Exchange.requirePermission(key: String) {
    val allowed = me.role == "管理员" ||
        state.rolePermissions[me.tenantId].orEmpty().any { it.role == me.role && it.permKey == key && it.enabled }
    if (!allowed) throw ApiError(403, "无权限执行该操作", "FORBIDDEN")
}

private fun Exchange.clinicStaff(id: String): StaffMember =
    state.staff.firstOrNull { it.id == id && it.tenantId == me.tenantId }
        ?: throw ApiError(404, "员工不存在或已删除", "NOT_FOUND")

private fun Exchange.isActiveAdmin(m: StaffMember) = m.tenantId == me.tenantId && m.active && m.role == "管理员"

// The fields of a staff write (HopuStaffWriteDTO), checked as the server checks them.
private class StaffWrite(
    val name: String,
    val phone: String,
    val role: String,
    val active: Boolean,
    val avatarKey: String?,
    val wecomUserId: String?,
)

private fun Exchange.staffWrite(): StaffWrite {
    val name = required("name", "请输入员工姓名").trim()
    val phone = required("phone", "请输入手机号").trim()
    if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "请输入正确的手机号", "INVALID_PHONE")
    val role = text("role")?.takeIf { it in staffRoles } ?: throw ApiError(400, "请选择员工角色", "INVALID_ROLE")
    return StaffWrite(
        name,
        phone,
        role,
        text("active")?.toBooleanStrictOrNull() ?: true,
        text("avatar_key")?.takeIf { it.isNotBlank() },
        text("wecom_userid")?.takeIf { it.isNotBlank() },
    )
}

// An avatar key that names an uploaded object is served at that object's address; a preset key has none.
private fun Exchange.avatarUrlOf(key: String?): String? =
    state.media.values.firstOrNull { it.objectKey == key }?.let { "${backend.baseUrl}/media/${it.id}" }

private fun ClinicState.nextStaffId(): String =
    "s-${(staff.mapNotNull { it.id.removePrefix("s-").toIntOrNull() }.maxOrNull() ?: 0) + 1}"

internal val staffRoutes = listOf(
    // Any member of the clinic lists its staff (the pickers of Tasks, Patients, Recordings); writes need staff.manage.
    Route("GET", "/api/v1/clinic/staff") {
        ok(state.staff.filter { it.tenantId == me.tenantId }.map(::staffRecord))
    },
    // A new phone gets an account without a password: the person signs in by SMS code and sets one.
    Route("POST", "/api/v1/clinic/staff") {
        requirePermission("staff.manage")
        val write = staffWrite()
        if (state.staff.any { it.tenantId == me.tenantId && it.phone == write.phone })
            throw ApiError(409, "该手机号已是本门诊员工", "PHONE_EXISTS")
        state.accounts.getOrPut(write.phone) { Account(write.phone, null) }
        val member = StaffMember(
            state.nextStaffId(), me.tenantId, write.phone, write.name, write.role, active = write.active,
            avatarKey = write.avatarKey, avatarUrl = avatarUrlOf(write.avatarKey), wecomUserId = write.wecomUserId,
        )
        state.staff += member
        ok(staffRecord(member))
    },
    // A changed phone moves the record to that phone's account; the avatar address follows a changed key only.
    Route("PUT", "/api/v1/clinic/staff/{id}") {
        requirePermission("staff.manage")
        val member = clinicStaff(params[0])
        val write = staffWrite()
        if (write.phone != member.phone && state.staff.any { it.tenantId == me.tenantId && it.phone == write.phone })
            throw ApiError(409, "该手机号已是本门诊员工", "PHONE_EXISTS")
        val losesAdmin = isActiveAdmin(member) && (write.role != "管理员" || !write.active)
        if (losesAdmin && state.staff.none { it.id != member.id && isActiveAdmin(it) })
            throw ApiError(400, "至少保留一位启用的管理员", "LAST_ADMIN")
        if (member.tenantAdmin && (write.role != member.role || !write.active))
            throw ApiError(400, "租户管理员的角色和状态不可修改", "TENANT_ADMIN")
        val avatarKey = write.avatarKey ?: member.avatarKey
        val updated = StaffMember(
            member.id,
            member.tenantId,
            write.phone,
            write.name,
            write.role,
            member.tenantAdmin,
            write.active,
            avatarKey,
            if (avatarKey == member.avatarKey) member.avatarUrl else avatarUrlOf(avatarKey),
            write.wecomUserId,
        )
        if (write.phone != member.phone) state.accounts.getOrPut(write.phone) { Account(write.phone, null) }
        state.staff[state.staff.indexOf(member)] = updated
        if (!updated.active) state.tokens.values.removeAll { it == member.id }
        ok(staffRecord(updated))
    },
    // Refuses yourself, the clinic's admin and the last active admin; the account goes with its last record.
    Route("DELETE", "/api/v1/clinic/staff/{id}") {
        requirePermission("staff.manage")
        val member = clinicStaff(params[0])
        when {
            member.id == me.id -> throw ApiError(400, "不能删除自己的账号", "CANNOT_DELETE_SELF")
            member.tenantAdmin -> throw ApiError(400, "租户管理员账号不可删除", "TENANT_ADMIN")
            isActiveAdmin(member) && state.staff.none { it.id != member.id && isActiveAdmin(it) } ->
                throw ApiError(400, "至少保留一位启用的管理员", "LAST_ADMIN")
        }
        state.staff.remove(member)
        state.tokens.values.removeAll { it == member.id }
        if (state.staff.none { it.phone == member.phone }) state.accounts.remove(member.phone)
        ok(mapOf("ok" to true))
    },
    // Saves the sent rows over the clinic's matrix; the admin keeps every permission.
    Route("PUT", "/api/v1/clinic/permissions") {
        requirePermission("perm.config")
        val sent = backend.json.decodeFromJsonElement(HopuRolePermissionSaveDTO.serializer(), body).permissions
        fun roleOf(row: HopuRolePermissionDTO) = (row.role ?: row.roleKey).let { if (it == "咨询师") "咨询" else it }
        val current = state.rolePermissions[me.tenantId].orEmpty()
        state.rolePermissions[me.tenantId] = current.map { row ->
            val update = sent.lastOrNull { roleOf(it) == row.role && (it.permKey ?: it.menuKey) == row.permKey }
            if (update == null || row.role == "管理员") row else row.copy(enabled = update.enabled)
        }
        ok(state.rolePermissions[me.tenantId].orEmpty())
    },
)
