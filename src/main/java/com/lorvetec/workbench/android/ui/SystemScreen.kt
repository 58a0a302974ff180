package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuRolePermissionDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuStaffRequest
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.launch

val staffRoleOptions = listOf("管理员", "前台", "咨询", "医生", "销售", "护助")
private val systemPermissionGroups = listOf(
    "业务模块" to listOf(
        "task.supervise",
        "visitflow.manage",
        "patient.view",
        "rec.view",
        "followup_plan.view",
        "site.manage",
        "assessment.manage"
    ),
    "经营分析" to listOf("task_board.view", "dash.view"),
    "系统管理" to listOf("staff.manage", "doctor_nurse_pairing.manage", "perm.config")
)
/**
 * Order follows the groups, then the keys within each group.
 */
val systemMenuPermissionKeys = systemPermissionGroups.flatMap { it.second }
private val systemNonMenuPermissionKeys = listOf(
    "patient.edit",
    "patient.assign",
    "rec.proof",
    "task.ignore_review",
    "visit_flow.sync_today",
    "task.completion_override",
    "task.transfer_any"
)
/**
 * The full key set used to build the grid: menu keys first, then non-menu keys.
 */
private val systemPermissionKeys = systemMenuPermissionKeys + systemNonMenuPermissionKeys
private val staffAvatarKeys = listOf(
    "CartoonAvatarCat",
    "CartoonAvatarDog",
    "CartoonAvatarFox",
    "CartoonAvatarBear",
    "CartoonAvatarPanda",
    "CartoonAvatarKoala",
    "CartoonAvatarTiger",
    "CartoonAvatarLion",
    "CartoonAvatarRabbit",
    "CartoonAvatarMonkey"
)

@Composable
private fun SystemMetricTile(
    title: String,
    value: String,
    tint: Color,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(16.dp)

    Card(
        modifier = modifier.height(78.dp),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = hopuCard),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, hopuHairline)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().height(78.dp).padding(horizontal = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterVertically)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium
            )
            Text(text = value, color = tint, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        }
    }
}

// One row per permission key and role; admins always get every permission.
fun normalizedPermissionRows(rows: List<HopuRolePermissionDTO>): List<HopuRolePermissionDTO> = buildList {
    // The grid always covers every key for every role: 19 keys × 6 roles = 114 rows, whatever the
    // input size. An empty input gives the full grid of defaults.
    systemPermissionKeys.forEach { key ->
        staffRoleOptions.forEach { role ->
            val row = rows.firstOrNull { canonicalStaffRole(it.role ?: it.roleKey) == role && (it.permKey ?: it.menuKey) == key }
            // Admin rows are forced to enabled whatever the server sent. Other roles take the
            // stored value, or defaultPermission when no matching row exists.
            add(HopuRolePermissionDTO(role = role, permKey = key, enabled = if (role == "管理员") true else (row?.enabled ?: defaultPermission(role, key))))
        }
    }
}

fun staffRoleTint(role: String?): Color = when (canonicalStaffRole(role)) {
    "管理员" -> hopuDanger
    else -> hopuWarmGray
}

@Composable
fun SystemScreen(session: AppSession, title: String = "系统管理") {
    val scope = rememberCoroutineScope()
    var staff by remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    // Starts with the full default grid, so the checkboxes have rows to render before the first
    // load finishes.
    var permissions by remember { mutableStateOf<List<HopuRolePermissionDTO>>(normalizedPermissionRows(emptyList())) }
    var permissionsDirty by remember { mutableStateOf(false) }
    var permissionsSaving by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<HopuStaffDTO?>(null) }
    var pendingDelete by remember { mutableStateOf<HopuStaffDTO?>(null) }
    var actionMessage by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var refresh by remember { mutableIntStateOf(0) }

    // The title picks the sections: "系统管理" shows both. A title outside the three listed shows
    // neither and loads nothing.
    val showStaff = title == "员工管理" || title == "系统管理"
    val showPermissions = title == "权限管理" || title == "系统管理"
    // Inactive is everything not active, so the two tiles always add up to the total.
    val activeCount = staff.count { it.active }
    val inactiveCount = staff.size - activeCount

    // Re-runs whenever refresh is incremented. A failed load keeps the previous list. If both
    // loads fail, the permissions message overwrites the staff one.
    LaunchedEffect(refresh) {
        loading = true
        if (showStaff) {
            runCatching { session.api.staff() }
                .onSuccess { staff = it }
                .onFailure { actionMessage = "员工数据加载失败" }
        }
        if (showPermissions) {
            runCatching { session.api.rolePermissions() }
                .onSuccess { permissions = normalizedPermissionRows(it) }
                .onFailure { actionMessage = "权限配置加载失败" }
        }
        loading = false
    }

    ScreenList(
        title = title,
        loading = loading,
        onRefresh = {
            if (showPermissions && permissionsDirty) {
                actionMessage = "当前权限配置尚未保存，请先保存后再刷新"
            } else if (!permissionsSaving) {
                refresh++
            }
        },
        background = hopuBackground,
        topContent = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                if (showStaff) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        SystemMetricTile(
                            title = "员工总数",
                            value = staff.size.toString(),
                            tint = hopuPrimary,
                            modifier = Modifier.weight(1f)
                        )
                        SystemMetricTile(
                            title = "状态启用",
                            value = activeCount.toString(),
                            tint = hopuPrimary,
                            modifier = Modifier.weight(1f)
                        )
                        SystemMetricTile(
                            title = "状态停用",
                            value = inactiveCount.toString(),
                            tint = hopuWarmGrayDeep,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        },
        topSpacing = employeeAlignedScreenListTopPadding
    ) {
        if (showStaff) item {
            ManagementSection(
                title = "员工账号",
                subtitle = null,
                actionTitle = null,
                onAction = null,
                labelWeight = 3.8f,
                leadingPadding = 0.dp,
                count = staff.size,
                expanded = true,
                onToggle = { },
                trailingContent = {
                    TextButton(
                        onClick = { showCreate = true },
                        colors = ButtonDefaults.textButtonColors(contentColor = hopuPrimary),
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                    ) { Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(5.dp)); Text("添加员工") }
                }
            ) {
                staff.forEach { person ->
                    val hasPractice = person.role == "医生" || person.role == "护助"
                    ManagementRowItem(
                        modifier = Modifier.padding(horizontal = managementCardHorizontalPadding),
                        iconResId = roleAvatarResId(person.role),
                        iconBackground = hopuWarmGrayFaint,
                        title = person.name,
                        subtitle = person.role,
                        secondarySubtitle = if (hasPractice) {
                            // A blank practice number counts as missing.
                            person.practiceNo?.takeIf { it.isNotBlank() }?.let { "执业证号：$it" } ?: "未填写执业证号"
                        } else if (person.role == "销售") {
                            "销售角色不需要填写执业证号"
                        } else if (person.team?.isNotBlank() == true) {
                            "团队：${person.team}"
                        } else {
                            null
                        },
                        detail = if (person.active) "启用" else "停用",
                        detailColor = if (person.active) hopuPrimary else hopuWarmGrayDeep,
                        detailBackground = if (person.active) hopuBackground else hopuWarmGrayFaint,
                        showsChevron = false,
                        trailingContent = {
                            if (person.isTenantAdmin != true) {
                                IconButton(onClick = { pendingDelete = person }) {
                                    Icon(Icons.Default.Delete, "删除员工", tint = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    ) { selected = person }
                }
            }
        }
        if (showPermissions) item {
            Column(
                modifier = Modifier.padding(horizontal = managementCardHorizontalPadding),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only menu keys get checkboxes. The non-menu keys stay in permissions with their
                // loaded or default values and are sent unchanged on save.
                systemPermissionGroups.forEach { (group, keys) ->
                    Text(group, style = MaterialTheme.typography.titleSmall)
                    keys.forEach { key ->
                        Text(key, style = MaterialTheme.typography.labelMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            staffRoleOptions.forEach { role ->
                                val row = permissions.firstOrNull { it.role == role && it.permKey == key }
                                Checkbox(
                                    checked = row?.enabled == true,
                                    enabled = role != "管理员" && !permissionsSaving,
                                    onCheckedChange = { checked ->
                                        permissions = permissions.map {
                                            // The normalized grid holds one row per role and key,
                                            // so exactly one row flips.
                                            if (it.role == role && it.permKey == key) it.copy(enabled = checked) else it
                                        }
                                        permissionsDirty = true
                                    }
                                )
                            }
                        }
                    }
                }
                TextButton(
                    onClick = {
                        permissionsSaving = true
                        scope.launch {
                            runCatching { session.api.saveRolePermissions(permissions) }
                                .onSuccess {
                                    permissionsDirty = false
                                    actionMessage = "权限配置已保存"
                                }
                                .onFailure { actionMessage = "权限配置保存失败" }
                            // Runs after both success and failure, re-enabling the controls.
                            permissionsSaving = false
                        }
                    },
                    enabled = permissionsDirty && !permissionsSaving
                ) { Text("保存权限") }
            }
        }
    }

    if (showCreate) {
        // Cycles through the avatars by staff count, for example 12 staff → 12 % 10 = 2 →
        // "CartoonAvatarFox".
        val defaultAvatar = staffAvatarKeys[staff.size % staffAvatarKeys.size]
        StaffDialog(initial = null, defaultAvatar = defaultAvatar, onDismiss = { showCreate = false }) { payload ->
            scope.launch {
                // The dialog closes and the list reloads only after createStaff returns. On
                // failure the dialog stays open with the server's message.
                runCatching {
                    session.api.createStaff(payload.toRequest())
                    actionMessage = "员工已添加"
                    showCreate = false
                    refresh++
                }.onFailure { actionMessage = it.message ?: "员工添加失败" }
            }
        }
    }

    selected?.let { person ->
        val currentUserIsCurrentTenantAdmin = person.id == session.user?.id && canonicalStaffRole(person.role) == "管理员"
        StaffDialog(
            initial = person,
            currentUserAdmin = currentUserIsCurrentTenantAdmin,
            onDismiss = { selected = null },
            onSave = { payload ->
                scope.launch {
                    runCatching {
                        session.api.updateStaff(
                            id = person.id,
                            request = HopuStaffRequest(
                                name = payload.name,
                                role = payload.role,
                                team = payload.team,
                                practiceNo = payload.practiceNo.ifBlank { null },
                                active = payload.active ?: person.active,
                                avatar = payload.avatar.ifBlank { null },
                                canManageSchedule = payload.canManageSchedule ?: person.canManageSchedule,
                                canManageAssignments = payload.canManageAssignments ?: person.canManageAssignments,
                                canManageStaffPermissions = payload.canManageStaffPermissions ?: person.canManageStaffPermissions
                            )
                        )
                        actionMessage = "员工信息已更新"
                        selected = null
                        refresh++
                    }.onFailure { actionMessage = it.message ?: "员工更新失败" }
                }
            }
        )
    }

    pendingDelete?.let { person ->
        IosConfirmationDialog(
            title = "删除员工",
            message = "确认删除 ${person.name} 吗？删除后该账号将无法继续登录。",
            cancelContentDescription = "staff.delete.cancel.button",
            confirmContentDescription = "staff.delete.confirm.button",
            onDismiss = { pendingDelete = null },
            onConfirm = {
                if (person.isTenantAdmin == true) {
                    actionMessage = "租户管理员账号不可删除"
                    pendingDelete = null
                } else if (person.id == session.user?.id) {
                    actionMessage = "不能删除自己的账号"
                    pendingDelete = null
                } else {
                    // Cleared before the request so the confirmation closes at once. A failure is
                    // reported through the notice dialog instead.
                    pendingDelete = null
                    scope.launch {
                        runCatching {
                            session.api.deleteStaff(person.id)
                            actionMessage = "员工已删除"
                            // Clears any open edit dialog that might still reference the deleted
                            // person.
                            selected = null
                            refresh++
                        }.onFailure { actionMessage = staffDeleteFailureMessage(it) }
                    }
                }
            }
        )
    }
    // Only the latest message is shown. Each new one replaces any notice not yet dismissed.
    actionMessage?.let { message ->
        IosOperationNoticeDialog(
            message = message,
            onDismiss = { actionMessage = null },
            contentDescription = "staff.operation.notice.button"
        )
    }
}
