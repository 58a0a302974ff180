// Stand-in for androidx.work.WorkManager: runs enqueued workers in-process on Dispatchers.IO with unique-work policies,
// backoff and the network constraint.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WorkManager private constructor(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Work lives only in this map and in this process's coroutines, so it is lost when the process
     * ends, unlike WorkManager, which stores enqueued work and runs it again after a restart.
     */
    private val chains = HashMap<String, Chain>()

    /** One unique name's work: queued one-time requests run in order, or one periodic request repeats. */
    private class Chain {
        val queue = ArrayDeque<OneTimeWorkRequest>()
        var job: Job? = null
        @Volatile var worker: ListenableWorker? = null
        @Volatile var finished = false

        fun cancel() {
            finished = true
            queue.clear()
            job?.cancel()
        }
    }

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        synchronized(chains) {
            // A chain that failed counts as finished, so APPEND starts the new request afresh
            // here, unlike WorkManager, where work appended to a failed chain fails as well.
            val current = chains[uniqueWorkName]?.takeIf { !it.finished }
            when {
                current == null -> startOneTime(uniqueWorkName, request)
                existingWorkPolicy == ExistingWorkPolicy.KEEP -> Unit
                existingWorkPolicy == ExistingWorkPolicy.REPLACE -> {
                    current.cancel()
                    startOneTime(uniqueWorkName, request)
                }
                // APPEND and APPEND_OR_REPLACE: runs after the pending chain (a finished chain was replaced above).
                else -> current.queue.addLast(request)
            }
        }
    }

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) {
        synchronized(chains) {
            val current = chains[uniqueWorkName]?.takeIf { !it.finished }
            // UPDATE cancels the running worker and starts over here, unlike WorkManager, which
            // lets running work go on and applies the new request from the next run.
            if (current != null && existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP) return
            current?.cancel()
            val chain = Chain()
            chains[uniqueWorkName] = chain
            chain.job = scope.launch {
                while (true) {
                    runUntilDone(chain, request)
                    delay(request.intervalMillis)
                }
            }
        }
    }

    private fun startOneTime(name: String, request: OneTimeWorkRequest) {
        val chain = Chain().apply { queue.addLast(request) }
        chains[name] = chain
        chain.job = scope.launch {
            while (true) {
                val next = synchronized(chains) {
                    chain.queue.removeFirstOrNull() ?: run { chain.finished = true; null }
                } ?: break
                // A failed request fails the work appended after it.
                if (!runUntilDone(chain, next)) synchronized(chains) { chain.queue.clear() }
            }
        }
    }

    /**
     * Runs [request] until it succeeds (true) or fails (false), retrying with its backoff; cancellation stops the
     * worker.
     */
    private suspend fun runUntilDone(chain: Chain, request: WorkRequest): Boolean {
        var attempt = 0
        while (true) {
            awaitConstraints(request.constraints)
            val result = try {
                val worker = request.workerClass
                    .getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
                    .apply { isAccessible = true }
                    .newInstance(context, WorkerParameters(request.id, attempt))
                chain.worker = worker
                worker.runWork()
            } catch (e: CancellationException) {
                chain.worker?.stop()
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "Worker ${request.workerClass.name} threw", e)
                ListenableWorker.Result.failure()
            } finally {
                chain.worker = null
            }
            when (result) {
                is ListenableWorker.Result.Success -> return true
                is ListenableWorker.Result.Failure -> return false
                is ListenableWorker.Result.Retry -> delay(backoffMillis(request, attempt++))
            }
        }
    }

    private fun backoffMillis(request: WorkRequest, attempt: Int): Long {
        val delay = when (request.backoffPolicy) {
            BackoffPolicy.EXPONENTIAL -> request.backoffDelayMillis shl attempt.coerceAtMost(20)
            BackoffPolicy.LINEAR -> request.backoffDelayMillis * (attempt + 1)
        }
        return delay.coerceAtMost(5 * 60 * 60 * 1000L)
    }

    private suspend fun awaitConstraints(constraints: Constraints) {
        if (constraints.requiredNetworkType == NetworkType.NOT_REQUIRED) return
        while (!isConnected()) delay(1_000)
    }

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean = runCatching {
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected
    }.getOrNull() ?: true

    companion object {
        private const val TAG = "WorkManager"
        private var instance: WorkManager? = null

        /** One instance per application context (a new Robolectric application gets a fresh one). */
        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.context === app } ?: WorkManager(app).also {
                instance?.scope?.cancel()
                instance = it
            }
        }
    }
}
