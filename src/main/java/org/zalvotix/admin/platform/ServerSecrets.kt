package org.zalvotix.admin.platform

/** Server secrets kept in a password manager. */
interface ServerSecrets {
    /** Whether a password manager is installed, unlocked, and reachable. */
    val status: SecretsStatus

    /** Read a secret, or null when unavailable or absent. */
    fun get(kind: SecretKind, id: String): String?

    /** Store a secret in the backing manager. */
    fun save(kind: SecretKind, id: String, value: String): Boolean

    /** Store a web-app login. Not supported by default. */
    fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String): Boolean = false

    /**
     * Same as the overload above, plus a TOTP secret, and false unless overridden. A null from get
     * can also mean locked or missing, so !has is not isAbsent.
     */
    fun saveWebLogin(itemId: String, name: String, site: String, username: String, password: String, totp: String): Boolean = false

    /** Whether a secret is present. */
    fun has(kind: SecretKind, id: String): Boolean = get(kind, id) != null

    /** True ONLY when the manager is readable AND has no such item. */
    fun isAbsent(kind: SecretKind, id: String): Boolean = status == SecretsStatus.AVAILABLE && get(kind, id) == null

    /** Remove a secret. */
    fun remove(kind: SecretKind, id: String)

    /** Store a secret shared by all devices, as a COMPANY_KEY. */
    fun saveForAllDevices(id: String, value: String): Boolean =
        save(SecretKind.COMPANY_KEY, id, value)

    /** Sets up the first keyring; NOT_HERE by default. */
    fun firstKeyring(password: String, code: String): FirstKeyring = FirstKeyring.NOT_HERE
}
