package org.zalvotix.admin.app

/** Reads the last meaningful line out of command output. */
object InviteLines {
    /**
     * Matches terminal escape sequences, such as colour codes, so they can be removed.
     */
    private val ANSI = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

    /** The last non-blank line, without ANSI codes, that does not contain
     *  [skip], cut to 220 characters. */
    fun last(out: String, skip: String = "rc="): String? =
        out.lineSequence()
            .map { ANSI.replace(it, "").trim() }
            .filter { it.isNotBlank() }
            .filterNot { it.contains(skip) }
            .lastOrNull()
            ?.take(220)
}
