package org.zalvotix

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Waits, at most [ms], for [ok], running the main looper's work meanwhile: the apps work on IO threads. */
fun until(what: String = "the app", ms: Long = 90_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "waited in vain for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
