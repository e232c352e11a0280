package org.zalvotix.vault.core

/** The server said no to this machine: [code] is its reason ("removed", "expired", ...), the
 *  message is ready to show. */
class MachineRefused(val code: String, message: String) : Exception(message)
