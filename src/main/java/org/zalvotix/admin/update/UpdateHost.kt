package org.zalvotix.admin.update

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * The system services an update check touches.
 */
interface UpdateHost {
    /** Fetch [url] as text. */
    fun fetch(url: String): String?

    /** The current time. */
    fun now(): Long

    /** The update store. */
    val store: UpdateStore

    /** Install [offer] for [spec], reporting [progress]. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun install(spec: UpdateSpec, offer: UpdateOffer, progress: (Float) -> Unit): String?

    /** Whether [offer] for [spec] is already downloaded. */
    fun ready(spec: UpdateSpec, offer: UpdateOffer): Boolean = false

    /** Post a notification that [version] of [spec] is ready; returns whether one was posted. */
    fun notifyReady(spec: UpdateSpec, version: String): Boolean

    /** Discard what is kept for [spec]. */
    fun discard(spec: UpdateSpec) {}
}
