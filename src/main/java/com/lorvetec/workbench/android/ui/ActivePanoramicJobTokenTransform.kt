/*
 * Stateless function object that turns a panoramic sync job into its id as text.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO

private data object ActivePanoramicJobTokenTransform : ((HopuPanoramicSyncJobDTO) -> CharSequence) {
    override fun invoke(job: HopuPanoramicSyncJobDTO): CharSequence = job.id
}
