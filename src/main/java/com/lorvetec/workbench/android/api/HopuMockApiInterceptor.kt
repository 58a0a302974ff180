package com.lorvetec.workbench.android.api

import okhttp3.OkHttpClient

/**
 * Both base URLs share one mock host; every request passes through HopuMockApiInterceptor.
 */
fun HopuMockApiClient(
    recordingOverviewFailuresBeforeSuccess: Int = 0,
): HopuApiClient = HopuApiClient(
    "https://mock-api.example",
    "https://mock-api.example",
    OkHttpClient.Builder()
        .addInterceptor(HopuMockApiInterceptor(recordingOverviewFailuresBeforeSuccess))
        .build(),
)
