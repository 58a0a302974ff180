// Stand-in for androidx.activity.ComponentActivity: a LifecycleOwner Activity that hosts setContent's composition and
// routes results to launchers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ACTION_REQUEST_PERMISSIONS
import androidx.activity.result.contract.EXTRA_PERMISSIONS
import androidx.activity.result.contract.EXTRA_PERMISSION_GRANT_RESULTS
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    /** Set by androidx.activity.compose.setContent; read by tests through composehost.ComposeHost.of(). */
    @JvmField
    var composeHostOrNull: Any? = null

    // Unsafe: in window mode the composition (EDT) and the activity (Robolectric's main thread) differ.
    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private val pendingResults = HashMap<Int, (resultCode: Int, data: Intent?) -> Unit>()
    private var nextRequestCode = 0x1000

    /**
     * Starts [intent] for a result (or asks for permissions when it is a permission request) and
     * hands the answer to [onResult]. Used by ManagedActivityResultLauncher.
     */
    fun launchForResult(intent: Intent, onResult: (resultCode: Int, data: Intent?) -> Unit) {
        // The real ComponentActivity has no such method; it routes results through its
        // ActivityResultRegistry instead.
        val requestCode = nextRequestCode++
        pendingResults[requestCode] = onResult
        if (intent.action == ACTION_REQUEST_PERMISSIONS) {
            requestPermissions(intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray(), requestCode)
        } else {
            startActivityForResult(intent, requestCode)
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = pendingResults.remove(requestCode)
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = pendingResults.remove(requestCode)
            ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        callback(
            RESULT_OK,
            Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_PERMISSION_GRANT_RESULTS, grantResults),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        (composeHostOrNull as? AutoCloseable)?.close()
        composeHostOrNull = null
        super.onDestroy()
    }
}
