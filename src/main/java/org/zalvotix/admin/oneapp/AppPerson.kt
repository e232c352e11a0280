/*
 * Holds one person's account flags; if not given, vault is "none" and vaultAsked is false.
 */
package org.zalvotix.admin.oneapp

class AppPerson(
    val id: String, val username: String, val name: String?,
    val primary: Boolean, val rootLogin: Boolean,
    val role: String? = null,
    val vault: String = "none",
    val vaultAsked: Boolean = false,
)
