package org.zalvotix.vault.core

/** What a server's probe reported: a vault was found, none was found, or the server couldn't be
 *  reached at all. */
enum class Probe { FOUND, NO_VAULT, UNREACHABLE }
