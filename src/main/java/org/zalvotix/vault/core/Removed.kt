package org.zalvotix.vault.core

/** What removing a login from this phone removed. */
class Removed(
    val name: String,
    /** The items that were visible under the removed sign-in. */
    val couldSee: List<VaultItem>,
)
