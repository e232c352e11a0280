package org.zalvotix.vault.ui

/**
 * The facts about a peer. Separated from the decision so the accept
 * logic can be tested with controlled values.
 */
internal interface PeerFacts {
    /** Effective uid of the process behind the connection. */
    fun uid(pid: Int): Int?

    /** Resolved path of the executable. `null` means the check fails. */
    fun exe(pid: Int): String?

    /** Id of the tracing process; `0` = not traced. */
    fun tracerPid(pid: Int): Int? = 0

    /** Variable names of the process environment. */
    fun envNames(pid: Int): Set<String>?

    /** Is the path root-owned and beyond our reach? */
    fun rootOwnedOutOfReach(path: String): Boolean

    /** Is the path managed by package `pkg`? */
    fun ownedByPackage(path: String, pkg: String): Boolean

    /** The package owning `path`, if any. */
    fun packageOf(path: String): String? = null

    /** Integrity check over the installed program.
     *  `true` means the program may be accepted. */
    fun programIntact(): Boolean

    /** SHA-256 of the file at `path`, or `null` if it cannot be measured. */
    fun sha256(path: String): String? = null

    /** Start time of the process, or `null` if unknown. */
    fun startTime(pid: Int): Long? = null

    /** Integrity check for one of our apps; only the desktop package is checked. */
    fun programIntact(app: OwnApp): Boolean = app.pcPackage == PeerCheck.PACKAGE && programIntact()

    /** Whether the deleted executable of the process was root-owned. */
    fun deletedExeRootOwned(pid: Int): Boolean = false

    /** The full process command line including arguments, or `null` if
     *  it cannot be read. */
    fun cmdline(pid: Int): List<String>? = null
}
