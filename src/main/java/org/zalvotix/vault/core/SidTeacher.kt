package org.zalvotix.vault.core

object SidTeacher {
    /** Gives [sid] to the first stored server that has a password but no
     * sid, is unplaced, and is accepted by [opens]. Returns that server's
     * id, or null when none took it. */
    fun teach(k: Keyring, sid: String, opens: (ConnServer) -> Boolean): String? {
        val fresh = k.servers
            .filter { it.sid == null && it.password != null && k.resolve(it).unplaced }
        for (c in fresh) {
            if (opens(c)) {
                k.server(c.id)?.copy(sid = sid)?.let { k.put(it); return c.id }
            }
        }
        return null
    }
}
