package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A live step row with its state and how long it ran. */
class TaskStep(label: String) {
    var label: String by mutableStateOf(label)
    var state: JobStep by mutableStateOf(JobStep.PENDING)
    var startedAt: Long by mutableStateOf(0L)
    var endedAt: Long by mutableStateOf(0L)

    /** "0 s" / "45 s" / "2 min 9 s", or null before the step ran. */
    fun took(now: Long = endedAt): String? {
        if (startedAt == 0L) return null
        // An active step is timed up to now, a finished one up to endedAt.
        val end = if (state == JobStep.ACTIVE) now else endedAt
        // Negative spans become 0; 129 000 ms gives "2 min 9 s".
        val s = (end.coerceAtLeast(startedAt) - startedAt) / 1000
        return if (s < 60) "$s s" else "${s / 60} min ${s % 60} s"
    }
}
