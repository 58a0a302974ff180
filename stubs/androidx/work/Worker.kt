// Stand-in for androidx.work's workers: ListenableWorker (Result), Worker, CoroutineWorker and WorkerParameters.
package androidx.work

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class WorkerParameters internal constructor(val id: UUID, val runAttemptCount: Int)

/** Built reflectively by WorkManager with (Context, WorkerParameters), as the real default factory does. */
abstract class ListenableWorker(appContext: Context, private val workerParams: WorkerParameters) {
    val applicationContext: Context = appContext.applicationContext ?: appContext
    val id: UUID get() = workerParams.id
    val runAttemptCount: Int get() = workerParams.runAttemptCount

    @Volatile
    var isStopped: Boolean = false
        private set

    open fun onStopped() {}

    internal abstract suspend fun runWork(): Result

    internal fun stop() {
        isStopped = true
        onStopped()
    }

    sealed class Result {
        class Success internal constructor() : Result()
        class Retry internal constructor() : Result()
        class Failure internal constructor() : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun retry(): Result = Retry()
            @JvmStatic fun failure(): Result = Failure()
        }
    }
}

/** doWork runs blocking on a background (IO) thread. */
abstract class Worker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    abstract fun doWork(): Result
    override suspend fun runWork(): Result = withContext(Dispatchers.IO) { doWork() }
}

/** doWork is a suspend function run on Dispatchers.IO; REPLACE cancels it. */
abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
    override suspend fun runWork(): Result = withContext(Dispatchers.IO) { doWork() }
}
