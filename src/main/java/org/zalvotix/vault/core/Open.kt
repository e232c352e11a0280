package org.zalvotix.vault.core

/** How opening a peer's vault came out. [Refused] carries the peer's own message. */
sealed class Open {
    class Online(val report: SyncReport) : Open()
    /**
     * viaCopy and copyAt default to null and 0, so a plain offline result names no copy.
     */
    class Offline(val reason: String, val viaCopy: String? = null, val copyAt: Long = 0) : Open()
    class Refused(val message: String) : Open()
    class NeedsCode(val totp: Boolean = true) : Open()
    class WrongOnCopy(val name: String) : Open()
    object WrongPassword : Open()
    object WrongCode : Open()
    object Unreachable : Open()
    object NotInvited : Open()
}
