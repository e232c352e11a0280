package org.zalvotix.vault.core

/** What the ZalvoTix app reports of an entry's server: where it is, whose it is and who keeps the
 *  Keyring there. [source] names where it was learned. */
class AppSeen(
    val sid: String?,
    val name: String,
    val address: String?,
    val email: String = "vault@librevault.invalid",
    val cert: String = "",
    val owned: Boolean = false,
    val kept: Boolean = false,
    val source: String = "app",
)
