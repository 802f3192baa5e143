package util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/**
 * One single-threaded scheduled executor, so timed tasks never overlap, plus each partner's
 * pending future for cancelling or replacing it.
 */
object TimeoutScheduler {
    // The pending timed reload per partner id.
    val futures: MutableMap<String, ScheduledFuture<*>> = ConcurrentHashMap()
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
}
