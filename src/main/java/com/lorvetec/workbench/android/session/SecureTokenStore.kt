package com.lorvetec.workbench.android.session

import android.content.Context

/** Keeps the access token in the app's private storage, apart from the session preferences. */
class SecureTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("hopu_secure_token", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString("access_token", null)?.takeIf { it.isNotBlank() }

    fun write(token: String) {
        prefs.edit().putString("access_token", token).apply()
    }

    fun clear() {
        prefs.edit().remove("access_token").apply()
    }
}
