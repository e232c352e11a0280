package org.zalvotix.vault

/** The package the Vault is installed as. */
const val VAULT_PKG = "org.zalvotix.vault"

/** The Vault's version, as reported to callers. */
internal const val VAULT_VERSION = "0.1.78"
