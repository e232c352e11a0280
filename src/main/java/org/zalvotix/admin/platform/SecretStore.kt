package org.zalvotix.admin.platform

/** Platform secret storage. */
interface SecretStore {
    val description: String    // what currently holds the secrets
    /**
     * Null when nothing is stored under [key].
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun delete(key: String)
}
