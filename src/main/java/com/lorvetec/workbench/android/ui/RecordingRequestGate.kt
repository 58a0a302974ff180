/*
 * Issues increasing request ids from one shared atomic counter, so only the most recent request
 * counts as current.
 */
package com.lorvetec.workbench.android.ui

import java.util.concurrent.atomic.AtomicLong

internal class RecordingRequestGate {
    private val generation = AtomicLong(0)

    fun begin(): Long = generation.incrementAndGet()

    /**
     * Becomes false once any later begin call has run; for example, id 3 is stale after begin has
     * returned 4.
     */
    fun isCurrent(requestId: Long): Boolean = generation.get() == requestId
}
