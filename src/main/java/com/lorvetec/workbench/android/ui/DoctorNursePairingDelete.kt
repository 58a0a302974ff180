/*
 * Sends one delete request to the server for either a pending fixed pairing or a pending temporary
 * substitution, then reports the result through the two notice setters. Callers read only the
 * refresh version to learn that data changed.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import com.lorvetec.workbench.android.session.AppSession

// Deletes whichever target is pending; a successful delete bumps the refresh version.
internal suspend fun deletePairing(
    pendingPairingDelete: PairingDeleteTarget.Fixed?,
    pendingSubstitutionDelete: PairingDeleteTarget.Substitution?,
    session: AppSession,
    setNoticeTitle: (String) -> Unit,
    setNoticeMessage: (String) -> Unit,
    refreshVersion: MutableIntState,
) {
    // A pending fixed pairing takes priority. If both targets are set, only the pairing is
    // deleted, because of the return below.
    if (pendingPairingDelete != null) {
        // runCatching routes any thrown error to onFailure. The user then sees a notice with a
        // fallback message instead of an exception.
        runCatching {
            session.api.deleteDoctorNursePairing(pendingPairingDelete.row.id)
        }.onSuccess { item ->
            setNoticeTitle("删除成功")
            setNoticeMessage(fixedPairingDeleteMessage(item))
            // A failed delete leaves the version unchanged, so no reload is triggered.
            refreshVersion.intValue = refreshVersion.intValue + 1
        }.onFailure { error ->
            setNoticeTitle("删除失败")
            setNoticeMessage(pairingUserFacingError(error, "固定搭配删除失败，请稍后重试"))
        }
        return
    }
    // If neither target is set, the function does nothing and no notice is shown.
    if (pendingSubstitutionDelete != null) {
        runCatching {
            session.api.deleteNurseTemporarySubstitution(pendingSubstitutionDelete.row.id)
        }.onSuccess { item ->
            setNoticeTitle("删除成功")
            setNoticeMessage(substitutionDeleteMessage(item))
            refreshVersion.intValue = refreshVersion.intValue + 1
        }.onFailure { error ->
            setNoticeTitle("删除失败")
            setNoticeMessage(pairingUserFacingError(error, "临时替班删除失败，请稍后重试"))
        }
    }
}
