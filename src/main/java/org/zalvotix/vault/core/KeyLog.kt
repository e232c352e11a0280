package org.zalvotix.vault.core

/**
 * Passes log lines to an optional [sink]. When it is unset, lines go nowhere; failures in the sink are ignored.
 */
object KeyLog {
    @Volatile
    var sink: ((String) -> Unit)? = null

    fun info(line: String) {
        // A throwing sink never reaches the caller; that line is lost.
        try {
            sink?.invoke(line)
        } catch (ignored: Exception) {
        }
    }
}
