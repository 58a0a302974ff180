/*
 * Builds the system-management screen: the role list, the catalogue of permission keys, the
 * defaults for unset permissions, and the composable that loads staff and role permissions through
 * session.api and renders metric tiles, the staff card, the permission matrix and their dialogs.
 * SystemScreen owns all mutable state and hands the same state objects to StaffItemContent,
 * SystemScreenItemContent and the create, update and delete actions. Bumping the refresh counter
 * restarts the load effect. Every load failure and action result reaches the user through
 * actionMessage, and any non-blank value opens the notice dialog.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.launch

/**
 * Within each key, normalizedPermissionRows emits roles in this order. Stored rows whose canonical
 * role is not in this list are dropped. "管理员" is compared literally in several places below.
 */
val staffRoleOptions = listOf("管理员", "前台", "咨询", "医生", "销售", "护助")
/**
 * Keys are grouped under their labels. defaultPermission treats the last group specially (its keys
 * default to off), so reordering the groups changes the defaults.
 */
internal val systemPermissionGroups = listOf(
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
 * This must stay below systemPermissionGroups, because top-level properties initialise in file
 * order. It gives 7 + 2 + 3 = 12 keys in group order.
 */
val systemMenuPermissionKeys = systemPermissionGroups.flatMap { it.second }
/**
 * These keys belong to no group, so defaultPermission returns false for them for every non-admin
 * role.
 */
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
 * 12 menu keys plus 7 non-menu keys gives 19 keys, so normalizedPermissionRows always returns 19 ×
 * 6 = 114 rows, ordered key first.
 */
private val systemPermissionKeys = systemMenuPermissionKeys + systemNonMenuPermissionKeys
/**
 * The create dialog rotates through these by staff count, e.g. 23 staff gives 23 % 10 = 3,
 * "CartoonAvatarBear".
 */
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
        // The Column repeats the card's 78dp height so that spacedBy with CenterVertically centres
        // the title and value over the full tile.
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
    // Each of the 114 pairs scans the stored rows, and the first match wins when there are
    // duplicates. The role falls back to roleKey and the key to menuKey, but the output always
    // fills role and permKey.
    systemPermissionKeys.forEach { key ->
        staffRoleOptions.forEach { role ->
            val row = rows.firstOrNull { canonicalStaffRole(it.role ?: it.roleKey) == role && (it.permKey ?: it.menuKey) == key }
            // Example: a stored "医生"/"dash.view" row with enabled false stays false. With no such
            // row, defaultPermission gives true, since dash.view is a menu key outside the last
            // group.
            add(HopuRolePermissionDTO(role = role, permKey = key, enabled = if (role == "管理员") true else (row?.enabled ?: defaultPermission(role, key))))
        }
    }
}

/**
 * Only a canonical admin role gets the danger tint; any other result gets warm gray.
 */
fun staffRoleTint(role: String?): Color = when (canonicalStaffRole(role)) {
    "管理员" -> hopuDanger
    else -> hopuWarmGray
}

// A role/key pair with no stored row: business and analysis menus on, system management and the
// non-menu permissions off (admins get everything in normalizedPermissionRows).
internal fun defaultPermission(role: String, key: String): Boolean =
    role == "管理员" || (key in systemMenuPermissionKeys && key !in systemPermissionGroups.last().second)

// The permission matrix names a key by the drawer module it opens.
internal fun permissionLabel(key: String): String = MainTab.entries.firstOrNull { it.permissionKey == key }?.title
    ?: key

// A refused delete shows the server's own message.
internal fun staffDeleteFailureMessage(error: Throwable): String = error.message?.takeIf(String::isNotBlank) ?: "删除员工失败"

/**
 * 员工管理 and 权限管理 (and both under "系统管理"): the staff card (StaffItemContent) with its
 * create/edit dialog and delete confirmation, and the role permission matrix
 * (SystemScreenItemContent). The state lives here and the parts read and write it.
 */
@Composable
fun SystemScreen(session: AppSession, title: String = "系统管理") {
    // Bound to this composition, so the action coroutines launched from the dialogs are cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()
    // Stays empty until the first successful staff load, so all three tiles show 0 until then.
    val staff = remember { mutableStateOf<List<HopuStaffDTO>>(emptyList()) }
    // Starts with the full default grid, so the matrix has rows to render before the first load.
    val permissions = remember { mutableStateOf(normalizedPermissionRows(emptyList())) }
    // onRefresh checks this flag because a reload replaces permissions.value with server rows and
    // would discard unsaved matrix edits.
    val permissionsDirty = remember { mutableStateOf(false) }
    // While this is true, a refresh request is ignored without any message.
    val permissionsSaving = remember { mutableStateOf(false) }
    val showCreate = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<HopuStaffDTO?>(null) }
    val pendingDelete = remember { mutableStateOf<HopuStaffDTO?>(null) }
    // Blank means no notice; each new message replaces one not yet dismissed.
    val actionMessage = remember { mutableStateOf("") }
    // A plain delegated var read only here, so the first frame already shows the loading state.
    var loading by remember { mutableStateOf(true) }
    val refresh = remember { mutableIntStateOf(0) }

    // The title picks the sections: "系统管理" shows both.
    val showStaff = title == "员工管理" || title == "系统管理"
    // Any other title shows neither section, and the effect then loads nothing.
    val showPermissions = title == "权限管理" || title == "系统管理"
    // Recounted on every recomposition, e.g. 10 staff with 7 active gives an inactive count of 3.
    val activeCount = staff.value.count { it.active }
    val inactiveCount = staff.value.size - activeCount

    // Re-runs whenever refresh changes. A failed load keeps the previous list.
    LaunchedEffect(refresh.intValue) {
        // The two loads run one after the other. A staff failure does not skip the permission
        // load, and if both fail the permission message replaces the staff one.
        loading = true
        if (showStaff) {
            runCatching { session.api.staff() }
                .onSuccess { staff.value = it }
                .onFailure { actionMessage.value = "员工数据加载失败" }
        }
        if (showPermissions) {
            // Normalising keeps the full 114-row grid, even when the server returns only some
            // rows.
            runCatching { session.api.rolePermissions() }
                .onSuccess { permissions.value = normalizedPermissionRows(it) }
                .onFailure { actionMessage.value = "权限配置加载失败" }
        }
        // Reset on every path, so failed loads still end the loading state.
        loading = false
    }

    ScreenList(
        title = title,
        loading = loading,
        onRefresh = {
            if (showPermissions && permissionsDirty.value) {
                // The dirty check applies only when the matrix is shown; otherwise refresh reloads
                // directly.
                actionMessage.value = "当前权限配置尚未保存，请先保存后再刷新"
            } else if (!permissionsSaving.value) {
                // A new counter value restarts the LaunchedEffect keyed on it.
                refresh.intValue++
            }
        },
        containerColor = hopuBackground,
        header = if (!showStaff) null else {
            {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    SystemMetricTile(
                        title = "员工总数",
                        value = staff.value.size.toString(),
                        tint = hopuPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    SystemMetricTile(
                        title = "状态启用",
                        value = activeCount.toString(),
                        tint = hopuPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    SystemMetricTile(
                        title = "状态停用",
                        value = inactiveCount.toString(),
                        tint = hopuWarmGrayDeep,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
        topContentPadding = EmployeeAlignedScreenListTopPadding
    ) {
        // StaffItemContent yields a function that is invoked here with the item's scope as its
        // receiver.
        if (showStaff) item { StaffItemContent(showCreate, staff, session, selected, pendingDelete)(this) }
        if (showPermissions) item {
            // The permission matrix receives the same state objects that onRefresh and the notice
            // dialog read.
            SystemScreenItemContent(permissionsDirty, permissionsSaving, scope, session, permissions, actionMessage)
        }
    }

    if (showCreate.value) {
        // The index stays in range for any staff count because of the modulo.
        val defaultAvatar = staffAvatarKeys[staff.value.size % staffAvatarKeys.size]
        StaffDialog(
            initial = null,
            defaultAvatar = defaultAvatar,
            onDismiss = { showCreate.value = false },
        ) { payload ->
            // The dialog closes and the list reloads only after createStaff returns; on failure
            // it stays open with the server's message.
            scope.launch { SystemScreenCreateStaffAction(session, payload, actionMessage, showCreate, refresh)() }
        }
    }

    // A non-null selection keeps the edit dialog open; the update action gets selected and refresh
    // along with the notice state.
    selected.value?.let { person ->
        // Editing yourself as the clinic's admin leaves only the WeCom id open.
        val currentUserIsCurrentTenantAdmin = person.id == session.user?.id && canonicalStaffRole(person.role) == "管理员"
        StaffDialog(
            initial = person,
            currentUserAdmin = currentUserIsCurrentTenantAdmin,
            onDismiss = { selected.value = null },
            onSave = { payload ->
                scope.launch {
                    SystemScreenUpdateStaffAction(session, person, payload, actionMessage, selected, refresh)()
                }
            }
        )
    }

    // A non-null pendingDelete shows the confirmation for that person.
    pendingDelete.value?.let { person ->
        IosConfirmationDialog(
            title = "删除员工",
            message = "确认删除 ${person.name} 吗？删除后该账号将无法继续登录。",
            cancelContentDescription = "staff.delete.cancel.button",
            confirmContentDescription = "staff.delete.confirm.button",
            onDismiss = { pendingDelete.value = null },
            onConfirm = {
                // Cleared before the request so the confirmation closes at once; a refusal is
                // reported through the notice dialog.
                pendingDelete.value = null
                if (person.isTenantAdmin == true) {
                    // The tenant-admin check runs first, so a tenant admin trying to delete their
                    // own account gets this message. A null flag counts as not admin.
                    actionMessage.value = "租户管理员账号不可删除"
                } else if (person.id == session.user?.id) {
                    actionMessage.value = "不能删除自己的账号"
                } else {
                    // No request is sent when either guard above matches.
                    scope.launch { SystemScreenDeleteStaffAction(session, person, actionMessage, selected, refresh)() }
                }
            }
        )
    }
    // Dismissing writes the blank value back, which is what hides this dialog.
    if (actionMessage.value.isNotBlank()) {
        IosOperationNoticeDialog(
            message = actionMessage.value,
            onDismiss = { actionMessage.value = "" },
            contentDescription = "staff.operation.notice.button"
        )
    }
}
