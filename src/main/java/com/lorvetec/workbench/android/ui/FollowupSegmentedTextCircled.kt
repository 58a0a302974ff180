package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.followupCircled

// Turns a 1-based index into its circled-number marker.
private val followupSegmentedTextCircled: (Int) -> CharSequence = { followupCircled(it) }
