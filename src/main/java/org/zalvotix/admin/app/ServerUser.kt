package org.zalvotix.admin.app

import org.zalvotix.admin.bank.PubKey

/** One person on the server: a login, not necessarily someone we know in the app. */
class ServerUser(val name: String, val uid: Int, val home: String, val admin: Boolean,
                 val passwordState: String?,
                 val expired: Boolean, val lastLogin: String?,
                 val keys: List<PubKey>) {
    /**
     * An expired account is reported as locked; there is no separate lock flag here.
     */
    val locked: Boolean get() = expired
}
