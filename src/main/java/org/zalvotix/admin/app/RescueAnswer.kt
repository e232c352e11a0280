package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult

/** What the helper said, if anything, as keyed values. */
class RescueAnswer(val exit: Int, val values: Map<String, String>) {
    /**
     * A key that was never sent reads as an empty string, never null.
     */
    fun v(k: String): String = values[k] ?: ""

    val note: String get() = v("NOTE")

    companion object {
        /** Pull the LP: lines out of the helper's output. A timeout is reported as exit -2. */
        fun of(r: RunResult): RescueAnswer {
            val values = mutableMapOf<String, String>()
            for (line in r.out.lineSequence()) {
                val s = line.trim()
                if (s.startsWith("LP:")) {
                    if (s.contains('=')) {
                        // The key is the text between "LP:" and the first '=', and the value is
                        // the rest, so "LP:NOTE=a=b" gives NOTE = "a=b". A repeated key keeps its
                        // last value.
                        values[s.substring(3, s.indexOf('='))] = s.substringAfter('=')
                    }
                }
            }
            return RescueAnswer(if (r.timedOut) -2 else r.exit, values)
        }
    }
}
