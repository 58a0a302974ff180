/*
 * Suspending loader bound to one followup item that fetches a page of its recent contacts, passing
 * the page number and search keyword straight to the API client.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO
import com.lorvetec.workbench.android.api.HopuFollowupRecentContactPageDTO

private class FollowupRecentContactsLoader(
    private val api: HopuApiClient,
    private val current: HopuFollowupItemDetailDTO,
) {
    suspend operator fun invoke(page: Int, keyword: String): HopuFollowupRecentContactPageDTO =
        api.followupRecentContacts(current.itemId, page = page, keyword = keyword)
}
