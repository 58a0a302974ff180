// Stand-in for com.google.firebase.FirebaseApp and FirebaseOptions: an in-process registry of initialised apps.
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String,
    val projectId: String?,
    val gcmSenderId: String?,
) {
    class Builder {
        private var applicationId: String? = null
        private var apiKey: String? = null
        private var projectId: String? = null
        private var gcmSenderId: String? = null

        fun setApplicationId(applicationId: String): Builder = apply { this.applicationId = applicationId }
        fun setApiKey(apiKey: String): Builder = apply { this.apiKey = apiKey }
        fun setProjectId(projectId: String?): Builder = apply { this.projectId = projectId }
        fun setGcmSenderId(gcmSenderId: String?): Builder = apply { this.gcmSenderId = gcmSenderId }

        fun build(): FirebaseOptions {
            val appId = applicationId
            require(!appId.isNullOrEmpty()) { "ApplicationId must be set." }
            return FirebaseOptions(appId, apiKey.orEmpty(), projectId, gcmSenderId)
        }
    }
}

class FirebaseApp private constructor(val applicationContext: Context, val name: String, val options: FirebaseOptions) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        /**
         * Apps are never removed from this map because there is no delete(), unlike FirebaseApp,
         * whose delete() frees the name for a new initializeApp.
         */
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            check(DEFAULT_APP_NAME !in apps) { "FirebaseApp name $DEFAULT_APP_NAME already exists!" }
            FirebaseApp(context.applicationContext ?: context, DEFAULT_APP_NAME, options)
                .also { apps[DEFAULT_APP_NAME] = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps[DEFAULT_APP_NAME]
                ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
        }
    }
}
