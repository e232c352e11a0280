package org.zalvotix.admin.safety

/** What we know about a domain: where it is registered, and what it currently resolves to. */
class DomainFact(
    val name: String,
    /** The registrar, when known. */
    val registrar: String?,
    /** The DNS answer, when it resolves. */
    val dns: String?,
    /** Ids of the servers this domain is linked to. */
    val serverIds: List<String> = emptyList(),
)
