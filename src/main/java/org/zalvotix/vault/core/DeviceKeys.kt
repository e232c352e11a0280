package org.zalvotix.vault.core

/** This device's SSH login keys (Ed25519, OpenSSH files). */
object DeviceKeys {
    /** A new key whose public line ends with [comment]. */
    fun generate(comment: String): DeviceKey = keyOf(AgentKeys.generate(comment))

    /** A new key labelled by [label], which is given the key's fingerprint. */
    fun generateLabelled(label: (String) -> String): DeviceKey {
        val seed = BwCrypto.random(32)
        val fp = AgentKeys.fingerprint(AgentKeys.of(seed, "").blob)
        return keyOf(AgentKeys.of(seed, label(fp)))
    }

    private fun keyOf(k: AgentKeys.Parsed) = DeviceKey(k.pem, "${k.publicLine} ${k.comment}".trim())
}
