package org.zalvotix.admin.contabo

/* The Contabo API credentials: client id and secret, and the API user's login. */
class ContaboKeys(
    val clientId: String,
    val clientSecret: String,
    val user: String,
    val password: String
)
