/*
 * Names the link through which Vault calls in: an authority derived from Brand, a version, method
 * names, keyring verbs and copy switch values. allowCaller admits a caller only when a Vault
 * package is configured and ControlCaller accepts it against that package and Vault's first cert
 * fingerprint; with a blank package it returns false before ControlCaller runs.
 */
package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

object VaultLink {

    // === WHO ===
    const val VAULT_ACCOUNT = "vault@librevault.invalid"

    // === AUTHORITY ===
    val AUTHORITY: String get() = Brand.appAction("vaultlink")
    const val VERSION = 1

    /** Only the configured Vault package, signed with Vault's cert, may call in. */
    fun allowCaller(callingPackage: String?, uid: Int, facts: CallerFacts): Boolean =
        VaultControl.VAULT_PKG.isNotBlank() &&
            ControlCaller.allow(callingPackage, uid, facts, VaultControl.VAULT_PKG, VaultControl.VAULT_CERT)

    // === METHODS ===
    const val M_PEOPLE     = "people"
    const val M_WHERE      = "where"
    const val M_REGISTER   = "register"
    const val M_KEYRING    = "keyring"
    const val M_PAIR       = "pair"
    const val M_MACHINES   = "machines"
    const val M_ASKRESET   = "askreset"
    const val M_BACKUP     = "backup"
    const val M_OWNKEY     = "ownkey"
    const val M_ALLOWKEY   = "allowkey"
    const val M_SERVERS    = "servers"
    /**
     * Unlike its neighbours this is a key name, not a method; its value matches
     * VaultControl.KEY_JSON.
     */
    const val KEY_JSON     = "json"
    const val M_COPY       = "copy"

    // === KEYRING VERBS ===
    // Values used with M_KEYRING.
    const val KEYRING_GET    = "get"
    const val KEYRING_PREV   = "prev"
    const val KEYRING_PUT    = "put"
    const val KEYRING_DELETE = "delete"

    // === COPY SWITCH VALUES ===
    const val COPY_ON  = "on"
    const val COPY_OFF = "off"
}
