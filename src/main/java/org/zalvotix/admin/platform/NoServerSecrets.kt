/*
 * Drops all secrets: status stays NOT_INSTALLED, reads give null, removals do nothing and saves
 * return false.
 */
package org.zalvotix.admin.platform

/** No device storage at all. Everything is dropped. */
object NoServerSecrets : ServerSecrets {
    override val status = SecretsStatus.NOT_INSTALLED
    override fun get(kind: SecretKind, id: String): String? = null
    /**
     * Reports nothing as absent, even though get always yields null.
     */
    override fun isAbsent(kind: SecretKind, id: String): Boolean = false
    override fun remove(kind: SecretKind, id: String) {}
    override fun save(kind: SecretKind, id: String, value: String): Boolean = false
}
