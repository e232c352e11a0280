package org.zalvotix.vault.core

// Normalising known_hosts lines down to `<type> <keydata>`: pulls the host
// keys out of each line, drops lines without one, and collapses repeats.
object HostKeys {
    /** Reduce known_hosts lines to distinct "<type> <keydata>" pairs. */
    fun normalise(lines: List<String>): List<String> =
        lines.mapNotNull { line ->
            val tokens = line.trim().split(Regex("\\s+"))
            // Host patterns and markers come first, so the key type is the first token with a
            // key-type prefix.
            val typeIdx = tokens.indexOfFirst {
                it.startsWith("ssh-") || it.startsWith("ecdsa-") || it.startsWith("sk-")
            }

            // A type with no token after it leaves no key data, so that line is dropped.
            if (typeIdx >= 0 && typeIdx + 1 < tokens.size) "${tokens[typeIdx]} ${tokens[typeIdx + 1]}" else null
        }.distinct()
}
