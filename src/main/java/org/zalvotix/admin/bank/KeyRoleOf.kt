package org.zalvotix.admin.bank

class KeyRoleOf(
    val role: KeyRole,
    /** When this is one of yours: the device's name, for the row's second line. */
    val device: String? = null,
    /** Whether the key is an old, leftover one. */
    val old: Boolean = false,
)
