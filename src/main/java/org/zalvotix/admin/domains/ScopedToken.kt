/*
 * Groups an id, a token string and a domain as one value.
 */
package org.zalvotix.admin.domains

/**
 * Not a data class, so equality is by identity, not contents.
 */
class ScopedToken(
    val id: String,
    val token: String,
    val domain: String,
)
