package org.zalvotix.admin.platform

/** Prepares and runs native terminals. */
interface Terminals {
    /** Whether this device can run native terminals. */
    val available: Boolean
    /** Runs [argv] (the program first) and shows it in a [TerminalSession]. */
    fun open(
        title: String,
        argv: List<String>,
        env: Map<String, String>,
        onExit: (Int) -> Unit,
    ): TerminalSession?

    /** Runs [argv] without a terminal and hands each line of its output to [onOutput].
     *  Null by default, where that is not supported. */
    fun openDriven(
        title: String,
        argv: List<String>,
        env: Map<String, String>,
        onOutput: (String) -> Unit,
        onExit: (Int) -> Unit,
    ): TerminalSession? = null
}
