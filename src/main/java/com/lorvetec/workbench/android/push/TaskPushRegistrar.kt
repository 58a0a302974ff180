/*
 * Registers this device's Firebase Cloud Messaging token with the backend through HopuApiClient,
 * and withdraws it on deactivation. sync sets up Firebase when needed, fetches the token and hands
 * it to registerToken. registerToken builds the device payload from a per-install ID kept in
 * shared preferences. A mutex serializes registrations and guards the key of the last successful
 * one, so identical repeat calls skip the network. requestPermission stands apart and asks for
 * notification permission on Android 13 and later.
 */
package com.lorvetec.workbench.android.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuPushDevicePayload
import java.util.UUID
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object TaskPushRegistrar {
    private const val PREFS = "hopu_task_push"
    private const val DEVICE_ID = "device_id"
    private val registrationMutex = Mutex()

    /**
     * Holds "deviceId|token|version|accessToken" from the last completed registration and is read
     * and written under registrationMutex; null lets the next registration go through.
     */
    private var lastSuccessfulRegistrationKey: String? = null

    /**
     * True only when every one of the four listed values is non-blank; requestPermission and
     * initialize both stop early otherwise.
     */
    fun isConfigured(): Boolean = listOf(
        "",
        "",
        "",
        "",
    ).all(String::isNotBlank)

    fun requestPermission(activity: Activity) {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so nothing is requested.
        if (!isConfigured() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            TASK_PUSH_PERMISSION_REQUEST_CODE,
        )
    }

    suspend fun sync(context: Context, api: HopuApiClient) {
        // Without an access token, or if Firebase cannot be set up, sync does nothing.
        if (api.accessToken.isNullOrBlank() || !initialize(context)) return
        val token = firebaseToken() ?: return
        registerToken(context, api, token)
    }

    suspend fun registerToken(context: Context, api: HopuApiClient, token: String) {
        if (token.isBlank()) return
        registrationMutex.withLock {
            // The access token is read inside the lock so the key matches the token actually sent.
            val accessToken = api.accessToken?.takeIf { it.isNotBlank() } ?: return
            val resolvedDeviceId = deviceId(context)
            // Skips registering again when nothing changed since the last successful registration.
            val key = listOf(resolvedDeviceId, token, "2.2.0", accessToken)
                .joinToString("|")
            if (key == lastSuccessfulRegistrationKey) return
            api.registerPushDevice(
                HopuPushDevicePayload(
                    appInstallationId = resolvedDeviceId,
                    platform = "android",
                    provider = "fcm",
                    token = token,
                    appVersion = "2.2.0",
                ),
            )
            // This is set only after registerPushDevice returns; if that call throws, the key
            // stays unchanged and the exception propagates, so the next call retries.
            lastSuccessfulRegistrationKey = key
        }
    }

    suspend fun deactivate(context: Context, api: HopuApiClient) {
        if (api.accessToken.isNullOrBlank()) return
        // A failed deactivation returns early and keeps the cached key, so a later registration
        // with the same values is still skipped.
        runCatching { api.deactivatePushDevice(deviceId(context)) }
            .onFailure { return }
        registrationMutex.withLock { lastSuccessfulRegistrationKey = null }
    }

    private fun initialize(context: Context): Boolean {
        if (!isConfigured()) return false
        // An existing FirebaseApp is reused rather than initializing a second one.
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        // Any exception from initializeApp becomes false.
        return runCatching {
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setApplicationId("")
                    .setApiKey("")
                    .setProjectId("")
                    .setGcmSenderId("")
                    .build(),
            ) != null
        }.getOrDefault(false)
    }

    /**
     * Turns the Task callbacks into a suspending call; a failure is rethrown to the caller, and a
     * blank token becomes null so sync stops.
     */
    private suspend fun firebaseToken(): String? = suspendCancellableCoroutine<String> { continuation ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> if (continuation.isActive) continuation.resume(token) }
            .addOnFailureListener { error -> if (continuation.isActive) continuation.resumeWithException(error) }
    }.takeIf { it.isNotBlank() }

    /**
     * Returns the stored install ID; a missing or blank value is replaced by a random UUID saved
     * with apply, so later calls return the same ID.
     */
    fun deviceId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        preferences.getString(DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = UUID.randomUUID().toString()
        preferences.edit().putString(DEVICE_ID, generated).apply()
        return generated
    }
}
