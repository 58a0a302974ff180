/*
 * Stateless singleton callable that returns a person row's staffId, widened to Any.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuMonthlyPersonRowDTO

internal object StaffIdSelector : (HopuMonthlyPersonRowDTO) -> Any {
    override fun invoke(row: HopuMonthlyPersonRowDTO): Any {
        return row.staffId
    }
}
