package org.zalvotix.admin.update

import kotlin.coroutines.CoroutineContext
import org.zalvotix.admin.platform.AppUpdates

/**
 * Settings' App updates over the app's own [UpdateWatcher], which this builds on [host] for [spec]: the offer
 * it holds, a check now, and "Later" and the automatic checks, kept in the host's store.
 */
class WatcherUpdates(private val host: UpdateHost, spec: UpdateSpec, io: CoroutineContext) : AppUpdates {
    /** The watcher, whose scheduled checks run only while [auto] isn't off. */
    val watcher = UpdateWatcher(spec, host, io) { auto != false }

    override val available = true

    // The offer carries no release notes.
    override fun offer(): Pair<String, String>? = watcher.offer?.let { it.version to "" }

    override fun install(progress: (Float) -> Unit): String? = watcher.offer?.let {
        runCatching { host.install(watcher.spec, it, progress) }.getOrElse { UpdateWatcher.GENERIC_ERROR }
    }

    override fun later() = host.store.put(K_LATER, host.now().toString())

    override val snoozed: Boolean
        get() = host.store.get(K_LATER)?.toLongOrNull()?.let { host.now() - it in 0 until UpdateWatcher.EVERY_MS } == true

    // Unset, checks run.
    override var auto: Boolean?
        get() = host.store.get(K_AUTO)?.toBooleanStrictOrNull() ?: true
        set(v) = host.store.put(K_AUTO, v.toString())

    override val lastCheck: Long get() = watcher.lastCheck

    // Asked for by the user, so it runs with the automatic checks off too; a failure to reach the host is false.
    override fun check(): Boolean = runCatching { watcher.checkNow(force = true) }.getOrDefault(false)

    private companion object {
        const val K_LATER = "later"
        const val K_AUTO = "auto"
    }
}
