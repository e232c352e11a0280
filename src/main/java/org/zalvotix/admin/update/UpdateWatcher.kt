package org.zalvotix.admin.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The update machinery for one app: it asks a [UpdateSpec] where the version pointer
 * lives, fetches it through the [UpdateHost], reads it into an [UpdateOffer], and
 * decides what to show.
 *
 * Everything OS-bound (download, install, notifications, storage) is behind the
 * [UpdateHost].
 */
class UpdateWatcher(
    val spec: UpdateSpec,
    private val host: UpdateHost,
    /** Context the background checks and installs run in. */
    private val io: CoroutineContext,
    private val enabled: () -> Boolean = { true },
) {
    /** The offer last stored, if there is one. */
    private fun latest(): UpdateOffer? =
        UpdateOffer.fromStored(host.store.get(K_LATEST), spec)

    /** The stored release, if it is newer than this build and has not been hidden. */
    var offer: UpdateOffer? by mutableStateOf(null)
        private set

    /** An install is running. */
    var working: Boolean by mutableStateOf(false)
        private set

    /** 0..1 while installing. */
    var progress: Float by mutableStateOf(0f)
        private set

    /** What last went wrong, or null. */
    var error: String? by mutableStateOf(null)
        private set

    /** The newest release is already downloaded and ready to install, as the host
     *  reports it. */
    var ready: Boolean by mutableStateOf(false)
        private set

    /** Background work runs here so the UI never waits on a download. */
    private val work = CoroutineScope(SupervisorJob() + io)

    init {
        refreshOffer()
        // Nothing newer to offer, so any cached download is of no use.
        if (newest == null) runCatching { host.discard(spec) }
    }

    /** Reload the offer from the store: what is stored, newer than this build, and not
     *  hidden. Also re-checks whether the newest release is ready, unless an install
     *  is running. */
    fun refreshOffer() {
        val next = latest()?.takeIf {
            SelfVersion.isNewer(it.version, spec.installed) && it.version != host.store.get(K_HIDDEN)
        }
        offer = next
        // While an install runs, the host is not asked about readiness and ready is cleared; the
        // install coroutine sets it again once it finishes.
        val candidate = if (!working) newest else null
        ready = candidate != null &&
            runCatching { host.ready(spec, candidate) }.getOrDefault(false)
    }

    /** The stored release if it is newer than this build — present even when hidden. */
    val newest: UpdateOffer? get() = latest()?.takeIf { SelfVersion.isNewer(it.version, spec.installed) }

    /** Whether the newest release is the one that was hidden. */
    val hidden: Boolean get() = newest.let { it != null && it.version == host.store.get(K_HIDDEN) }

    /** When the published update was last looked at (0 = never). */
    val lastCheck: Long get() = host.store.get(K_LAST)?.toLongOrNull() ?: 0L

    /** Look for a newer published update and store the newest one found. Returns false
     *  when checks are disabled or nothing was found, so the caller keeps the last
     *  result. [force] ignores [enabled]. */
    fun checkNow(force: Boolean = false): Boolean {
        if (!force && !enabled()) return false
        val indexUrl = host.fetch(spec.versionUrl)
        val fromIndex = indexUrl?.let { UpdateOffer.parse(it, spec) }

        // The latest release is only used when its tag is newer than the index's version.
        var fromRelease: UpdateOffer? = null
        spec.latestReleaseUrl?.let { latestUrl ->
            host.fetch(latestUrl)?.let { latest ->
                val tag = try {
                    Json.parseToJsonElement(latest).jsonObject["tag_name"]
                        ?.jsonPrimitive?.content?.removePrefix("v")
                } catch (_: Exception) {
                    // Malformed or non-object JSON counts as no tag, so the release is skipped.
                    null
                }
                // The release is used only when the index gave nothing or the tag is strictly
                // newer, so an equal or older tag never replaces the index result.
                if (tag != null && (fromIndex == null || SelfVersion.isNewer(tag, fromIndex.version))) {
                    fromRelease = UpdateOffer.fromRelease(latest, { host.fetch(it) }, spec)
                }
            }
        }

        // Versions that cannot be compared count as equal, and on a tie the first element, the
        // index offer, is kept.
        val found = listOfNotNull(fromIndex, fromRelease)
            .maxWithOrNull { a, b ->
                SelfVersion.compare(a.version, b.version) ?: 0
            }
            ?: return false

        // The stored latest is replaced even when it is not newer than this build; refreshOffer
        // then filters it.
        host.store.put(K_LATEST, found.toJson())
        host.store.put(K_LAST, host.now().toString())
        refreshOffer()
        // No notification goes out when the offer is hidden or not newer.
        offer?.let { current ->
            // Notify once per version.
            if (host.store.get(K_NOTIFIED) != current.version &&
                host.notifyReady(spec, current.version)
            ) {
                // Recorded only after notifyReady reports success, so a failed notification is
                // retried on the next check.
                host.store.put(K_NOTIFIED, current.version)
            }
        }
        return true
    }

    /** Whether no check has run within the last [gapMs] milliseconds (also true when
     *  there is no stored check or the clock went backwards). */
    fun due(gapMs: Long): Boolean {
        val last = host.store.get(K_LAST)?.toLongOrNull() ?: return true
        val age = host.now() - last
        // Negative age means the clock went backwards and counts as due. For example, a check
        // 900,000 ms ago gives age == RESUME_GAP_MS, which is due.
        return age < 0 || age >= gapMs
    }

    /** Run the update check every [EVERY_MS] in [scope]; started once per watcher.
     *  Each pass refreshes the held offer and checks only when [due]. */
    fun start(scope: CoroutineScope) {
        // Repeat calls return here, so one watcher never runs two loops.
        if (started) return
        started = true
        scope.launch {
            while (true) {
                withContext(io) {
                    refreshOffer()   // surface an update a foreground cycle fetched meanwhile
                    // The scheduled pass uses the resume gap, so it skips checking when a resume
                    // checked within the last 15 minutes.
                    if (due(RESUME_GAP_MS)) checkNow()
                }
                // The delay starts after the pass finishes, so passes are EVERY_MS plus the pass's
                // own duration apart.
                delay(EVERY_MS)
            }
        }
    }

    /** Check for a newer version when the user comes back to [scope]'s activity — but not
     *  if a check already ran within the last [RESUME_GAP_MS]. Off the main
     *  thread: the fetch may do I/O. */
    fun resumed(scope: CoroutineScope) {
        refreshOffer()   // surface an update a foreground cycle fetched meanwhile
        if (!due(RESUME_GAP_MS)) return
        scope.launch { withContext(io) { checkNow() } }
    }

    /** Hide the current offer; a newer version is offered again. */
    fun hide() {
        val current = offer ?: return
        // Only this exact version string is hidden; any other newer version is offered again.
        host.store.put(K_HIDDEN, current.version)
        refreshOffer()
    }

    /** Install [what], or the current offer when none is given. Progress and failure
     *  become visible state. The work runs in this watcher's own scope; [scope] is
     *  not used. */
    fun update(scope: CoroutineScope? = null, what: UpdateOffer? = null) {
        val target = what ?: offer ?: return
        if (working) return
        working = true
        error = null
        // A download already on disk should not look like a restart from nothing.
        progress = if (ready) 1f else 0f
        work.launch {
            // The host returns null on success, else the message to show.
            val failure = try {
                host.install(spec, target) { progress = it }
            } catch (_: Exception) {
                GENERIC_ERROR
            }
            // A failed install always leaves ready false.
            ready = failure == null && runCatching { host.ready(spec, target) }.getOrDefault(false)
            error = failure
            working = false
        }
    }

    /** Whether [start] has already been called on this watcher — repeat calls are no-ops. */
    private var started = false

    companion object {
        /** How often the scheduled check runs. */
        const val EVERY_MS = 12 * 60 * 60 * 1000L

        private const val K_LATEST = "latest"
        private const val K_HIDDEN = "hidden"
        private const val K_LAST = "last_check"
        private const val K_NOTIFIED = "notified"

        /** How recent a check must be for a resume or a scheduled pass to skip
         *  checking again. */
        const val RESUME_GAP_MS = 15 * 60 * 1000L

        /** Shown when an install throws. */
        const val GENERIC_ERROR = "The update did not work. Please try again."
    }
}
