/*
 * Renders a lazy-list warning that names the preview's doctors who have no matching enabled staff
 * account, and tells the user that their visit flows won't import in this sync.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewDTO

// 外部同步预览中，提示尚未匹配到员工的医生。
class MissingDoctorReminder(
    private val preview: HopuExternalSyncPreviewDTO,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The names are joined with the Chinese enumeration comma. An empty list still renders the
        // whole sentence, just with no names in it.
        Text(
            "e 看牙医生 ${preview.missingDoctorNames.joinToString("、")} 尚未匹配小普启用员工。请先在员工管理创建对应医生账号（需手机号），再重新同步；这些就诊流程本次无法导入。",
            modifier = Modifier.testTag("visitFlow.externalSync.missingDoctorReminder"),
            color = hopuPrimary,
        )
    }
}
