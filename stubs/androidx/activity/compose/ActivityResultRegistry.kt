// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult and ManagedActivityResultLauncher.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Launches [contract]'s intent through the activity and hands the parsed result to onResult. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val currentContract: State<ActivityResultContract<I, O>>,
    private val onResult: (O) -> Unit,
) {
    val contract: ActivityResultContract<I, O> get() = currentContract.value

    fun launch(input: I) {
        val contract = contract
        val synchronous = contract.getSynchronousResult(activity, input)
        if (synchronous != null) {
            // As the real registry does, the answer is posted rather than given inside launch().
            Handler(Looper.getMainLooper()).post { onResult(synchronous.value) }
            return
        }
        val intent = contract.createIntent(activity, input)
        val start = {
            activity.launchForResult(intent) { resultCode, data -> onResult(contract.parseResult(resultCode, data)) }
        }
        // In window mode clicks arrive on the AWT thread; the activity is driven on Android's main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) start() else Handler(Looper.getMainLooper()).post { start() }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    // Callers build the contract and the callback anew on each recomposition: the launcher stays, they update.
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val activity = LocalContext.current.findComponentActivity()
    return remember(activity) {
        ManagedActivityResultLauncher(activity, currentContract) { currentOnResult.value(it) }
    }
}

private fun Context.findComponentActivity(): ComponentActivity {
    var context: Context? = this
    while (context != null) {
        if (context is ComponentActivity) return context
        context = (context as? ContextWrapper)?.baseContext
    }
    error("rememberLauncherForActivityResult needs a ComponentActivity in LocalContext")
}
