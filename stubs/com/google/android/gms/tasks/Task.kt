// Stand-in for com.google.android.gms.tasks.Task (a completed result with success/failure listeners) as Firebase
// returns it.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** Already complete when handed out, so a listener is called at once on the adding thread. */
class Task<TResult> internal constructor(private val result: TResult?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = apply {
        if (exception == null) listener.onSuccess(result as TResult)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = apply {
        if (exception != null) listener.onFailure(exception)
    }

    internal companion object {
        fun <T> of(block: () -> T): Task<T> = try {
            Task(block(), null)
        } catch (e: Exception) {
            Task(null, e)
        }
    }
}
