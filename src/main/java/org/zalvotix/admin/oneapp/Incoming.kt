package org.zalvotix.admin.oneapp

/**
 * Sealed, so a `when` over incoming requests must handle every kind; AddBackup carries no data.
 */
sealed class Incoming {
    /** A setup link to resolve and add a server. */
    class Connect(val address: String, val code: String) : Incoming()
    /** A join offer. */
    class Join(val text: String) : Incoming()
    /** An access link. */
    class Access(val text: String) : Incoming()
    /** A request to add a backup. */
    object AddBackup : Incoming()
    /** An invite. */
    class Invite(val text: String) : Incoming()
    /** A pairing offer. */
    class Pair(val text: String) : Incoming()
    /** An external task with an optional argument. */
    class Ext(val id: String, val arg: String?) : Incoming()
}
