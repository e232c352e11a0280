/*
 * Lets readers block until a load finishes: before begin, or after done, await returns at once.
 */
package org.zalvotix.vault.core

import java.util.concurrent.CountDownLatch

class LoadGate {

    @Volatile private var latch: CountDownLatch? = null

    fun begin() { latch = CountDownLatch(1) }

    fun done() { latch?.countDown() }

    fun await() { latch?.await() }

    val pending: Boolean get() = (latch?.count ?: 0L) > 0L
}
