package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Short muted texts shown under a page. A list rather than one slot, since
 * more than one page can have something to say at the same time.
 */
object PageInfo {
    var texts by mutableStateOf(listOf<String>())

    fun add(t: String) {
        // A text already present is not added twice.
        if (t !in texts) texts = texts + t
    }

    fun remove(t: String) {
        // Reassigning rather than mutating lets Compose see the change.
        texts = texts - t
    }
}
