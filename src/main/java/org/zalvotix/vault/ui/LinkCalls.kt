package org.zalvotix.vault.ui

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * How LibreVault talks to the ZalvoTix app without seizing up.
 *
 * Every outgoing call runs on an off-loop pool ([outgoing]) and the caller
 * waits on the result or a timeout. Incoming calls from the ZalvoTix app
 * are counted while they run ([incoming]), so an outgoing call can give up
 * after a grace period when the other side is asking LibreVault something
 * at the same time.
 */
object LinkCalls {

    /**
     * TOO_LONG: the wait passed ms. MADE_WAY: incoming calls stayed open past the grace period.
     * FAILED: the call could not be submitted, threw, was cancelled elsewhere, or the waiting
     * thread was interrupted.
     */
    enum class GaveUp { TOO_LONG, MADE_WAY, FAILED }

    // Default wait for an outgoing link call.
    const val QUICK_MS = 8_000L

    // Wait for calls that go on to the server.
    const val SERVER_MS = 30_000L

    // Wait for the machines call.
    const val MACHINES_MS = 60_000L

    // Wait for copying and allowing a key; these calls never make way.
    const val LONG_MS = 300_000L

    // How long an outgoing call keeps waiting while an incoming call is
    // open before it gives up and makes way.
    const val GRACE_MS = 300L

    // The grace period for the people call.
    const val PEOPLE_GRACE_MS = 10_000L

    // How long to wait for [method], and whether the call makes way for
    // incoming calls.
    fun limit(method: String): Pair<Long, Boolean> = when (method) {
        "people", "keyring", "register" -> SERVER_MS to true
        "machines" -> MACHINES_MS to true
        "copy", "allowkey" -> LONG_MS to false
        else -> QUICK_MS to true
    }

    // How long [method] keeps waiting while an incoming call is open.
    fun grace(method: String): Long =
        if (method == "people") PEOPLE_GRACE_MS else GRACE_MS

    // The message shown when a call came back without an answer.
    fun silence(why: GaveUp?): String = when (why) {
        GaveUp.TOO_LONG ->
            "The ZalvoTix app didn't answer in time. Open it, then try again."
        GaveUp.MADE_WAY ->
            "LibreVault stopped waiting for the ZalvoTix app, which was asking LibreVault something at the same time. Try again."
        GaveUp.FAILED ->
            "LibreVault couldn't start the question to the ZalvoTix app. Open it, then try again."
        null -> "The ZalvoTix app didn't answer. Open it, then try again."
    }

    // Cached daemon threads, so they never keep the process alive.
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "librevault-link").apply { isDaemon = true }
    }

    // Incoming calls from the ZalvoTix app that are still running.
    private val waiting = AtomicInteger()

    /**
     * The count goes down in finally, so an incoming call that throws still stops counting. Nested
     * calls each add one.
     */
    fun <T> incoming(work: () -> T): T {
        waiting.incrementAndGet()
        return try { work() } finally { waiting.decrementAndGet() }
    }

    // Run [work] on the pool and return its result. Null means the call
    // gave no answer; [gaveUp] is told why.
    fun <T> outgoing(
        ms: Long,
        makesWay: Boolean = true,
        graceMs: Long = GRACE_MS,
        mono: () -> Long = { System.nanoTime() / 1_000_000 },
        gaveUp: (GaveUp) -> Unit = {},
        work: () -> T,
    ): T? {
        // If the pool refuses the task, it is reported as FAILED at once, with no waiting.
        val f: Future<T> = try { pool.submit(Callable { work() }) } catch (e: Exception) {
            gaveUp(GaveUp.FAILED)
            return null
        }
        val start = mono()
        // When incoming calls were first seen open during this wait; -1 when none are.
        var addedAt = -1L
        while (true) {
            try {
                // Polling every 25 ms means a limit is noticed up to about 25 ms late. With ms =
                // 8000, the call gives up between 8000 and about 8025 ms.
                return f.get(25, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                val now = mono()
                // The mark is reset whenever no incoming call is open at a poll. The grace period
                // therefore counts only a stretch where incoming calls stay open without a break,
                // as seen every 25 ms.
                if (waiting.get() > 0) { if (addedAt < 0) addedAt = now } else addedAt = -1
                // The overall limit is checked first, so TOO_LONG wins when both limits are
                // reached at the same poll.
                if (now - start >= ms) {
                    // cancel(true) interrupts the pool thread. Work that ignores interrupts keeps
                    // running, and its result is dropped.
                    f.cancel(true)
                    gaveUp(GaveUp.TOO_LONG)
                    return null
                }
                // Give way once incoming calls have stayed open for graceMs.
                if (makesWay && addedAt >= 0 && now - addedAt >= graceMs) {
                    f.cancel(true)
                    gaveUp(GaveUp.MADE_WAY)
                    return null
                }
            } catch (e: InterruptedException) {
                f.cancel(true)
                // The interrupt flag is set again so the caller can still see it.
                Thread.currentThread().interrupt()
                gaveUp(GaveUp.FAILED)
                return null
            } catch (e: Exception) {
                // ExecutionException: the call itself threw.
                // CancellationException: the call was cancelled elsewhere.
                gaveUp(GaveUp.FAILED)
                return null
            }
        }
    }
}
