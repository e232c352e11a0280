package org.zalvotix.admin.ui

/** The wording shown for a member vault's state. */
object MemberVaultWords {
    fun title(state: String): String = when (state) {
        "ready" -> "Ready"
        "pending" -> "Being made"
        "failed" -> "It couldn't be made"
        else -> "Waiting for LibreVault"
    }

    /** The body line beneath [title]. [installed] is whether LibreVault is
        on this phone. */
    fun line(state: String, server: String, installed: Boolean): String = when (state) {
        "ready" -> "Your own vault on $server is ready in LibreVault."
        "pending" -> "$server is making your vault. This takes a moment."
        "failed" -> "$server couldn't make your vault."
        else -> if (installed) "LibreVault makes your own vault on $server by itself when it is open."
            else "Install LibreVault and it makes your own vault on $server by itself."
    }

    /** For when the server has not given this phone its vault's address. */
    fun noAddress(server: String): String =
        "$server hasn't told this phone where its vault is yet. Its owner can update ZalvoTix on it."
}
