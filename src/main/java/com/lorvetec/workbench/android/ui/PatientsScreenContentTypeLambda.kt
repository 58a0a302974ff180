package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuPatientDTO

class PatientsScreenContentTypeLambda(private val items: List<HopuPatientDTO>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read but every row shares the same (null) content type.
        items[index]
        // With one shared type, any row's composition can be reused for any other row.
        return null
    }
}
