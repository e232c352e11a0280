package org.zalvotix.admin.platform

import android.content.Context
import android.media.AudioManager
import android.webkit.WebView
import java.util.Collections
import java.util.WeakHashMap

/** Pauses the in-app browser's pages while the app is in the background, unless something is
 *  playing sound. */
object WebBackground {

    /** Every live page, held weakly so pages that are gone drop out by themselves. */
    private val pages = Collections.newSetFromMap(WeakHashMap<WebView, Boolean>())

    /**
     * Volatile because pause, resume and add may run on different threads.
     */
    @Volatile var paused = false
        private set

    /** True when anything is producing sound right now ([AudioManager.isMusicActive]).
     *  Injectable, so the policy is testable without an audio stack. */
    var soundPlaying: (Context) -> Boolean = { ctx ->
        runCatching {
            (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMusicActive
        }.getOrDefault(false)
    }

    internal fun add(w: WebView) {
        // The WeakHashMap-backed set is not thread-safe, so every access locks it.
        synchronized(pages) { pages.add(w) }
        // A page added while paused starts paused.
        if (paused) pauseOne(w)
    }

    internal fun remove(w: WebView) { synchronized(pages) { pages.remove(w) } }

    /** [WebView.onPause] for one page. */
    private fun pauseOne(w: WebView) {
        runCatching { w.onPause() } // failures are ignored
    }

    /** How many pages are open. */
    val count: Int get() = synchronized(pages) { pages.size }

    /** The app went to the background. Nothing is paused while sound is playing. */
    fun pause(ctx: Context) {
        // [paused] stays false, so the next resume does nothing.
        if (soundPlaying(ctx)) return

        // Set before the snapshot, so a page added meanwhile pauses itself in add.
        paused = true
        // Copied under the lock; the pages are called outside it.
        val snapshot = synchronized(pages) { pages.toList() }
        snapshot.forEach(::pauseOne)
        // Timers are process-global: pausing them through one page pauses them for all.
        snapshot.firstOrNull()?.let { runCatching { it.pauseTimers() } }
    }

    /** The app is in the foreground again: resume the timers and every page. */
    fun resume() {
        // Only a matching pause leads to a resume.
        if (!paused) return
        paused = false
        val snapshot = synchronized(pages) { pages.toList() }
        // Timers come back before the pages, mirroring pause.
        snapshot.firstOrNull()?.let { runCatching { it.resumeTimers() } }
        snapshot.forEach { runCatching { it.onResume() } }
    }
}
