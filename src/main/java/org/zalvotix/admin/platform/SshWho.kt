package org.zalvotix.admin.platform

/** Who vouches for the user to the server. Exactly one of these. */
sealed interface SshWho {
    /** A key: [pub] is its public part, [pubFile] where that is stored, if anywhere. */
    class Key(val pub: String, val pubFile: String?) : SshWho
    /** Sign in through the login the system already has. */
    object Login : SshWho
    /** A key that is managed on its own. */
    object ManagedAlone : SshWho
    /** Read-only access. */
    object ReadOnly : SshWho
    /** A password; callers hand out copies of [secret]. */
    class Password(val secret: CharArray) : SshWho
    /** A private key in PEM form. [toString] hides it, so it never reaches a log. */
    class Pem(val pem: String) : SshWho { override fun toString() = "Pem(***)" }
}
