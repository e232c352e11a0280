package org.zalvotix.vault.core

/** Carries one call to a vault surface and hands back its answer.
 * A test can put a fake behind this. */
fun interface KeptCarrier {
    /**
     * Being a fun interface, a lambda can stand in for a carrier.
     */
    fun call(serverId: String, op: String, text: String, replaces: String): KeptAnswer
}
