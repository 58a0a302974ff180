// Stand-in for androidx.work's requests: OneTimeWorkRequest, PeriodicWorkRequest, their builders, Constraints and the
// policy enums.
package androidx.work

import java.util.UUID
import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }
enum class BackoffPolicy { EXPONENTIAL, LINEAR }
enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND, APPEND_OR_REPLACE }
enum class ExistingPeriodicWorkPolicy { REPLACE, KEEP, UPDATE, CANCEL_AND_REENQUEUE }

/**
 * Only the network type is kept, and NetworkType has just two values, unlike WorkManager, whose
 * constraints also cover battery, charging, storage and idle state and whose network types include
 * unmetered ones.
 */
class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var requiredNetworkType = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(networkType: NetworkType): Builder = apply { requiredNetworkType = networkType }
        fun build(): Constraints = Constraints(requiredNetworkType)
    }

    companion object {
        @JvmField val NONE = Constraints(NetworkType.NOT_REQUIRED)
    }
}

abstract class WorkRequest internal constructor(builder: Builder<*, *>) {
    val id: UUID = UUID.randomUUID()
    internal val workerClass = builder.workerClass
    internal val constraints = builder.constraints
    internal val backoffPolicy = builder.backoffPolicy
    internal val backoffDelayMillis = builder.backoffDelayMillis

    @Suppress("UNCHECKED_CAST")
    abstract class Builder<B : Builder<B, W>, W : WorkRequest> internal constructor(
        internal val workerClass: Class<out ListenableWorker>,
    ) {
        internal var constraints = Constraints.NONE
        internal var backoffPolicy = BackoffPolicy.EXPONENTIAL
        internal var backoffDelayMillis = 30_000L

        fun setConstraints(constraints: Constraints): B = apply { this.constraints = constraints } as B
        fun setBackoffCriteria(backoffPolicy: BackoffPolicy, backoffDelay: Long, timeUnit: TimeUnit): B = apply {
            this.backoffPolicy = backoffPolicy
            backoffDelayMillis = timeUnit.toMillis(backoffDelay).coerceIn(10_000L, 5 * 60 * 60 * 1000L)
        } as B
        abstract fun build(): W
    }
}

class OneTimeWorkRequest private constructor(builder: Builder) : WorkRequest(builder) {
    class Builder(
        workerClass: Class<out ListenableWorker>,
    ) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build() = OneTimeWorkRequest(this)
    }
}

/**
 * No flex interval is accepted, unlike WorkManager's PeriodicWorkRequest.Builder, which also takes
 * an optional flex window.
 */
class PeriodicWorkRequest private constructor(builder: Builder) : WorkRequest(builder) {
    internal val intervalMillis = builder.intervalMillis

    class Builder(workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        // Fifteen minutes is the shortest period WorkManager allows.
        internal val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval).coerceAtLeast(15 * 60 * 1000L)
        override fun build() = PeriodicWorkRequest(this)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)

inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(
    repeatInterval: Long,
    repeatIntervalTimeUnit: TimeUnit,
): PeriodicWorkRequest.Builder =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalTimeUnit)
